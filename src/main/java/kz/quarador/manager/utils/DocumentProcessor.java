/*
 * Exchanges data with the data server over HTTP, using basic authentication taken from
 * AppSettings. A reference load fetches one JSON object, turns its arrays into deferred database
 * inserts and only then replaces the target tables. The path is call, then fetch, then load with a
 * Rows parser, then store, so nothing is written until the whole response has parsed. Sending
 * reads draft documents from the database, posts each one as JSON and writes the server's
 * registration answer back to the document row.
 */
package kz.quarador.manager.utils;

import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.data.ItemList;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Обмен с сервером данных: загрузка справочников и отправка документов.
 * Загрузка возвращает число строк, -1 если сервер недоступен, 0 если ответ непригоден.
 */
public class DocumentProcessor {
    /**
     * Content type of the document body that send posts.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is reused for every request, so OkHttp shares its connection pool across calls.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * The server URL and credentials are read from settings on every call, so a change of settings
     * applies to the next request.
     */
    private Response call(String path, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(AppSettings.getServerUrl() + path)
                .header("Authorization", Credentials.basic(AppSettings.getUsername(), AppSettings.getPassword()));
        // Without a body the builder stays a GET request.
        if (body != null)
            request.post(body);
        // execute is synchronous and blocks the calling thread; the caller must close the
        // Response, and both callers here do so with try-with-resources.
        return client.newCall(request.build()).execute();
    }

    /**
     * Ответ сервера; null если сервер недоступен, пустой объект если ответ не получен
     */
    private JSONObject fetch(String path) {
        // try-with-resources closes the response on every path, including the early return.
        try (Response response = call(path, null)) {
            // An HTTP error status counts as an unusable answer rather than an unreachable server,
            // so load reports 0 instead of -1.
            if (!response.isSuccessful())
                return new JSONObject();
            return new JSONObject(response.body().string());
        } catch (IOException e) {
            // Only network failures become null; load turns that into -1.
            return null;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Заменяет содержимое таблиц одной транзакцией; строки разобраны заранее
     */
    private void store(List<Consumer<AmilDatabase>> inserts, String... tables) {
        // Tables are cleared only after parsing has finished, so a response that fails to parse
        // never empties them.
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        db.beginTransaction();
        // Every listed table is emptied first, then each deferred insert runs against the same
        // open database.
        for (String table : tables)
            db.clearTable(table);
        for (Consumer<AmilDatabase> insert : inserts)
            insert.accept(db);
        db.commitTransaction();
        db.release();
    }

    /**
     * Разбор ответа в строки для вставки; возвращает число строк, о котором сообщает загрузка
     */
    private interface Rows {
        int read(JSONObject data, List<Consumer<AmilDatabase>> inserts) throws JSONException;
    }

    private int load(String path, Rows rows, String... tables) {
        // Three outcomes: null means unreachable and gives -1. An empty object, from an HTTP error
        // or bad JSON, makes the parser's getJSONArray throw, which ends as 0.
        JSONObject data = fetch(path);
        if (data == null)
            return -1;
        List<Consumer<AmilDatabase>> inserts = new ArrayList<>();
        try {
            int count = rows.read(data, inserts);
            // A zero count skips store, so an empty list from the server keeps the existing rows
            // instead of wiping the tables.
            if (count == 0)
                return 0;
            store(inserts, tables);
            return count;
        } catch (JSONException e) {
            return 0;
        }
    }

    public int loadProducts() {
        // Each field is read into a local first, so the lambda captures plain values and a missing
        // field throws while parsing, never during the database write.
        return load("products", (data, inserts) -> {
            JSONArray products = data.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                // Every field, price and quantity included, is kept as the string the server sent.
                String id = p.getString("id"), name = p.getString("name"), parentId = p.getString("parent_id"),
                        price = p.getString("price"), qty = p.getString("qty"),
                        isGroup = p.getString("is_group"), weight = p.getString("weight");
                inserts.add(db -> db.insertProduct(id, name, parentId, price, qty, isGroup, weight));
            }
            // For example, a response with 120 products yields 120 inserts, clears "product" and
            // returns 120.
            return products.length();
        }, "product");
    }

    /**
     * Контрагенты вместе с организациями
     */
    public int loadClients() {
        // Both arrays must be present, yet only clients are counted. A response with organizations
        // but no clients therefore stores nothing and returns 0.
        return load("clients", (data, inserts) -> {
            JSONArray clients = data.getJSONArray("clients");
            JSONArray organizations = data.getJSONArray("organizations");
            for (int i = 0; i < clients.length(); i++) {
                JSONObject c = clients.getJSONObject(i);
                String id = c.getString("id"), name = c.getString("name"), fullName = c.getString("full_name"),
                        stopShipment = c.getString("stop_shipment"), address = c.getString("address");
                inserts.add(db -> db.insertClient(id, name, fullName, stopShipment, address));
            }
            for (int i = 0; i < organizations.length(); i++) {
                JSONObject o = organizations.getJSONObject(i);
                // Organization ids are read as integers, unlike the string ids of clients and
                // products.
                int id = o.getInt("id");
                String code = o.getString("code"), name = o.getString("name");
                inserts.add(db -> db.insertOrganization(id, code, name));
            }
            return clients.length();
        }, "client", "organization");
    }

    public int loadHistory() {
        return load("history", (data, inserts) -> {
            JSONArray history = data.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject h = history.getJSONObject(i);
                String clientId = h.getString("client_id"), productId = h.getString("product_id"),
                        text = h.getString("history");
                inserts.add(db -> db.insertHistory(clientId, productId, text));
            }
            // Each history row carries its text for one client and product pair.
            return history.length();
        }, "history_sale");
    }

    /**
     * Документы к отправке (состояние 1): в строке id и вид документа
     */
    public ItemList getItemList() {
        // Rows are taken in cursor order, and the cursor is closed before the database handle is
        // released.
        ItemList list = new ItemList();
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        Cursor cursor = db.getDraftDocuments();
        while (cursor.moveToNext())
            list.addItem(cursor.getInt(0), cursor.getInt(1));
        cursor.close();
        db.release();
        return list;
    }

    public boolean sendWithPrice(ItemList.ItemLine item) {
        // The two public entry points differ only in whether each line carries its price.
        return send(item, true);
    }

    public boolean sendWithoutPrice(ItemList.ItemLine item) {
        return send(item, false);
    }

    /**
     * Отправка документа; ответ сервера (номер, сумма, сообщение) сохраняется в документе.
     * true, если сервер зарегистрировал документ
     */
    private boolean send(ItemList.ItemLine item, boolean withPrice) {
        // The document is read again from the database by id, so edits saved after the item list
        // was built are included.
        ReturnDocument doc = new ReturnDocument().loadById(item.documentId);
        try {
            JSONArray lines = new JSONArray();
            for (ReturnDocument.ReturnLine line : doc.getLines()) {
                // Each line carries its own return reason; the header below carries the document's
                // reason as well.
                JSONObject l = new JSONObject().put("product", line.productId).put("qty", line.quantity)
                        .put("return_reason", line.returnReason);
                if (withPrice)
                    l.put("price", line.price);
                lines.put(l);
            }
            // The organization goes as its code, looked up by the selected index in the document's
            // organization list; both dates go as epoch milliseconds.
            JSONObject header = new JSONObject()
                    .put("organization", doc.organizations.get(doc.organizationIndex).code)
                    .put("client", doc.clientId)
                    .put("type", doc.type)
                    .put("date", doc.docDate.getTime())
                    .put("request_date", doc.requestDate.getTime())
                    .put("guid", doc.guid)
                    .put("description", doc.description)
                    .put("return_reason", doc.returnReason)
                    .put("lines", lines);
            JSONObject answer;
            // The JSON header is the whole request body; the response is closed when the block
            // ends, after its body has been read into answer.
            try (Response response = call("documents", RequestBody.create(JSON, header.toString()))) {
                // An HTTP error leaves the document row untouched and reports the document as not
                // registered.
                if (!response.isSuccessful())
                    return false;
                answer = new JSONObject(response.body().string());
            }
            // A missing "registered" flag throws JSONException and is handled like a failed send,
            // with no database write.
            boolean registered = answer.getBoolean("registered");
            AmilDatabase db = AmilDatabase.getInstance();
            db.open();
            // The result is written whether or not the server registered the document, so a
            // refusal message is stored too; optString gives an empty string for a missing number,
            // sum or message.
            db.updateRegistration(registered, String.valueOf(doc.id), answer.optString("number"),
                    answer.optString("sum"), answer.optString("message"));
            db.release();
            return registered;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
