/*
 * Keeps one process-wide SQLite database that callers reach through getInstance() after a single
 * initializeInstance() call. open() and release() count users: the first open() obtains the
 * writable database and the last release() closes it. The write methods store catalog rows
 * (clients, products, organizations, sale history) and save return documents together with their
 * lines. The read methods return cursors over joins of documents, clients, products and
 * organizations, plus a recursive sales report. SchemaHelper builds the schema from string-array
 * resources and migrates it step by step.
 */
package kz.quarador.manager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import kz.quarador.manager.BaseApp;
import kz.quarador.manager.R;
import kz.quarador.manager.utils.ReturnDocument;
import kz.quarador.manager.utils.ReturnDocument.ReturnLine;

import org.acra.ACRA;

public class AmilDatabase {
    /**
     * Set at the same time as instance in initializeInstance; open() calls through it, so open()
     * before initialization throws NullPointerException.
     */
    private static SQLiteOpenHelper helper;
    private static AmilDatabase instance;
    /**
     * Number of open() calls not yet matched by release(). The database is fetched when this goes
     * from 0 to 1 and closed when it falls back to 0.
     */
    private int openCount;
    private SQLiteDatabase database;


    /**
     * Uses the same file name that SchemaHelper passes to SQLiteOpenHelper, so the two names must
     * be changed together.
     */
    public static File getDatabaseFile(Context app) {
        return app.getDatabasePath("AmilManager.sqlite");
    }

    /**
     * Throws IllegalStateException until initializeInstance has run once.
     */
    public static synchronized AmilDatabase getInstance() {
        if (instance == null)
            throw new IllegalStateException(AmilDatabase.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        return instance;
    }

    /**
     * Only the first call creates the instance and the helper; a later call, even with another
     * Context, changes nothing.
     */
    public static synchronized void initializeInstance(Context app) {
        if (instance == null) {
            instance = new AmilDatabase();
            helper = new SchemaHelper(app);
        }
    }
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * The table name is formatted straight into the SQL text, so it must be an exact table name.
     * Every row is deleted and the table itself is kept.
     */
    public void clearTable(String table) {
        database.execSQL(String.format("delete from %s", table));
    }


    /**
     * Marks the transaction successful before ending it, so the writes made since beginTransaction
     * are committed. This must run on the thread that began the transaction.
     */
    public void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /*
     * Сохранение документа в БД
     */
    public boolean saveDocument(ReturnDocument doc) {
        // An id of 0 means the document is new: its header is inserted and each line is stored
        // under the new row id. Any other id updates the header, deletes all of its stored lines
        // and inserts the current ones again. Any exception is reported silently through ACRA and
        // the method returns false. It opens no transaction itself, so rows written before a
        // failure remain unless the caller began one.
        try {
            if (doc.id == 0) {
                long docId;
                ContentValues values = new ContentValues();
                ContentValues docdet_values = new ContentValues();

                values.put("organization_id", doc.getOrganizationId());
                values.put("client_id", doc.clientId);
                values.put("description", doc.description);
                // Both dates are stored as epoch milliseconds, the same unit the date-range
                // queries bind for their bounds. A null date throws here, and the method then
                // returns false.
                values.put("doc_date", doc.docDate.getTime());
                values.put("request_date", doc.requestDate.getTime());
                values.put("doc_state", doc.state);
                values.put("doc_type", doc.type);
                values.put("main_sum", doc.getTotal());
                values.put("guid", doc.guid);
                values.put("return_reason", doc.returnReason);

                // insert returns the new row id, or -1 if the row could not be stored; that value
                // becomes document_id for each line.
                docId = database.insert("document", null, values);

                // The same ContentValues is reused for every line; all five keys are overwritten
                // on each pass, so each insert carries only the current line's values.
                for (ReturnLine dl : doc.getLines()) {
                    docdet_values.put("document_id", docId);
                    docdet_values.put("product_id", dl.productId);
                    docdet_values.put("price", dl.price);
                    docdet_values.put("qty", dl.quantity);
                    docdet_values.put("return_reason", dl.returnReason);
                    database.insert("document_det", null, docdet_values);
                }
            } else {
                ContentValues values = new ContentValues();
                ContentValues docdet_values = new ContentValues();

                values.put("organization_id", doc.getOrganizationId());
                values.put("client_id", doc.clientId);
                values.put("description", doc.description);
                values.put("doc_date", doc.docDate.getTime());
                values.put("request_date", doc.requestDate.getTime());
                values.put("doc_state", doc.state);
                // doc_type is not part of the update, so a document keeps the type it had when it
                // was first inserted.
                values.put("main_sum", doc.getTotal());
                values.put("guid", doc.guid);
                values.put("return_reason", doc.returnReason);

                database.update("document", values, "_id=" + doc.id, null);
                // Lines are replaced as a whole, so lines removed from the document disappear from
                // the table and every line gets a new row id on each save.
                database.delete("document_det", "document_id=" + doc.id, null);

                for (ReturnLine dl : doc.getLines()) {
                    docdet_values.put("document_id", doc.id);
                    docdet_values.put("product_id", dl.productId);
                    docdet_values.put("price", dl.price);
                    docdet_values.put("qty", dl.quantity);
                    docdet_values.put("return_reason", dl.returnReason);
                    database.insert("document_det", null, docdet_values);
                }
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
            return false;
        }
        return true;
    }

    /*
    *   Добавление клиента в БД
    */
    public void insertClient(String id, String name, String fullName, String stopShipment, String address) {
        // Any failure, such as a null name throwing NullPointerException, is only logged and the
        // client is skipped. A stopShipment of anything other than "true" in any case is stored as
        // false.
        ContentValues values = new ContentValues();

        try {
            values.put("_id", id);
            values.put("name", name);
            // The upper-cased copy is what searchClients matches with LIKE and sorts on.
            values.put("name_case", name.toUpperCase());
            values.put("full_name", fullName);
            values.put("stop_shipment", Boolean.parseBoolean(stopShipment));
            values.put("address", address);

            // SQLiteDatabase.insert returns -1 rather than throwing when a row conflicts, for
            // example on a duplicate _id, so such a row is skipped without this log entry.
            database.insert("client", null, values);
        } catch (Exception e) {
            Log.e("addClient", e.toString());
        }
    }

    public void insertHistory(String clientID, String productID, String history) {
        ContentValues values = new ContentValues();

        try {
            values.put("client_id", clientID);
            values.put("product_id", productID);
            values.put("history", history);

            // getProductsForClient joins this row by both product_id and client_id and shows the
            // history text as stored.
            database.insert("history_sale", null, values);
        } catch (Exception e) {
            Log.e("addHistory", e.toString());
        }
    }
    /*
    *   Добавление товара в БД
    */
    public void insertProduct(String id, String name, String parentId, String price, String qty, String isGroup, String weight) {
        // The price must be an integer string: "12.5" throws NumberFormatException, which is
        // caught and logged, and the product is not stored. qty and weight accept decimals.
        ContentValues values = new ContentValues();

        try {
            values.put("_id", id);
            values.put("name", name);
            values.put("name_case", name.toUpperCase());
            values.put("parent_id", parentId);
            values.put("price", Integer.parseInt(price));
            values.put("qty", Float.parseFloat(qty));
            // Only "true", in any case, marks a group. The flag is stored as 1 or 0, and the
            // product queries test is_group = 1.
            values.put("is_group", Boolean.parseBoolean(isGroup));
            values.put("weight", Float.parseFloat(weight));

            database.insert("product", null, values);
        } catch (Exception e) {
            Log.e("addNomenklatura", e.toString());
        }
    }

    /*
    *   Добавление организации в БД
    */
    public void insertOrganization(int id, String code, String name) {
        ContentValues values = new ContentValues();

        try {
            values.put("_id", id);
            values.put("code", code);
            values.put("name", name);

            database.insert("organization", null, values);
        } catch (Exception e) {
            Log.e("addOrganization", e.toString());
        }
    }

    /**
     * Must be paired one-to-one with open(); the connection closes only when the count reaches
     * exactly 0.
     */
    public synchronized void release() {
        openCount--;
        if (openCount == 0) database.close();
    }

    /**
     * Deletes the lines before their header, and both deletes run inside one transaction.
     */
    public void deleteDocument(int documentId) {
        this.beginTransaction();
        database.delete("document_det", "document_id="+ documentId, null);
        database.delete("document", "_id="+ documentId, null);
        this.commitTransaction();
    }

    /*
    *   Вернуть все документы из БД по указанному типу за период
    */
    public Cursor getDocumentsByTypeAndDate(Long dateStart, Long dateEnd, int docType) {
        // The inner join drops any document whose client_id has no client row. BETWEEN includes
        // both bounds, which are epoch milliseconds compared against doc_date.
        return database.rawQuery("select d.*, c.name from document as d inner join client as c on d.client_id = c._id " +
                "where d.doc_type = ? and d.doc_date between ? and ?",
                new String[]{String.valueOf(docType), dateStart.toString(), dateEnd.toString()});
    }

    public Cursor getOrganizations() {
        return database.query("organization", null, null, null, null, null, null);
    }

    /*
    *   Вернуть всех клиентов, либо клиентов по подстроке
    */
    public Cursor searchClients(CharSequence subStr) {
        // A null or empty argument lists every client ordered by name_case. Otherwise the text is
        // trimmed and upper-cased and matched anywhere in the name, so "  ab " becomes "%AB%".
        if (subStr == null || subStr.length() == 0)
            return database.query("client", null, null, null, null, null, "name_case");
        else
            return database.query("client", null, "name_case like ?", new String[]{"%" + subStr.toString().trim().toUpperCase() + "%"}, null, null, "name_case");
    }

    public Cursor getDocumentDetails(int documentId) {
        // The left join keeps lines whose product row is gone; those rows carry a null name.
        return database.rawQuery("select d.*, p.name from document_det as d " +
                "left join product as p on d.product_id = p._id " +
                "where d.document_id=?", new String[]{String.valueOf(documentId)});
    }

    public Cursor getDocumentHeader(int documentId) {
        // The left joins keep the header even when its client or organization is missing.
        return database.rawQuery(
                "select d.*, c.name, o.code from document as d " +
                        "left join client as c on d.client_id = c._id " +
                        "left join organization as o on d.organization_id = o._id " +
                        "where d._id = ?",
                new String[]{String.valueOf(documentId)});
    }

    /**
     * Lists the direct children of parent with groups first, then by name. Groups always appear.
     * Items appear when qty > 0 or when the literal "0" equals inStockOnly: with inStockOnly 0 the
     * test '0' = '0' is true and out-of-stock items are shown; with 1 only items in stock are
     * shown. ifnull turns a missing history row for this client into ''.
     */
    public Cursor getProductsForClient(String parent, CharSequence nameFilter, String clientId, int inStockOnly) {
        if (nameFilter == null || nameFilter.length() == 0) {
            return database.rawQuery("SELECT p.*, ifnull(h.history, '') history FROM product p " +
                            "left join history_sale h on p._id=h.product_id and h.client_id = ? " +
                            " WHERE p.parent_id=? and (p.is_group = 1 or (p.qty > 0.0 or ? = ?)) " +
                            "ORDER BY p.is_group DESC, p.name",
                    new String[]{String.valueOf(clientId), parent, "0", String.valueOf(inStockOnly)}
            );
        }
        else {
            return database.rawQuery("SELECT p.*, ifnull(h.history, '') history FROM product p " +
                            "left join history_sale h on p._id=h.product_id and h.client_id = ? " +
                            " WHERE p.parent_id=? and (p.is_group = 1 or (p.qty > 0.0 or ? = ?)) and p.name_case like ? " +
                            "ORDER BY p.is_group DESC, p.name",
                    new String[]{String.valueOf(clientId), parent, "0", String.valueOf(inStockOnly), "%" + nameFilter.toString().trim().toUpperCase() + "%"}
            );
        }
    }

    /*
    *   Вернуть документы из БД с doc_state = 1
    */
    public Cursor getDraftDocuments() {
        // Returns only the id and type of each document whose state is 1.
        return database.rawQuery("select d._id, d.doc_type from document as d where d.doc_state = 1", null);
    }


    /*
   *   Отчёт по продажам за период по указанной группе товаров
   */
    public Cursor getSalesReport(Long dateStart, Long dateEnd, String parent) {
        // The first part of the recursive query nets each sold product over lines whose document
        // request_date is in range. doc_type 0 adds, and any other type subtracts, the quantity
        // and the amount (price*qty). Weight is always added. For example, 5 sold and 2 returned
        // gives qty 3. The recursive part then climbs parent_id, adding each ancestor group with
        // zero totals. The final select keeps the children of parent: groups that have a sold
        // descendant, and products with a positive net quantity. DISTINCT merges groups reached
        // through several children.
        return database.rawQuery("WITH RECURSIVE sales AS ( \n" +
                "select p._id, p.parent_id, p.name, p.is_group, \n" +
                "sum(case when d.doc_type=0 then dd.qty else -dd.qty end) as qty, \n" +
                "sum(case when d.doc_type=0 then dd.price*dd.qty else -dd.price*dd.qty end) as price, \n" +
                "sum(dd.qty*p.weight) as weight \n" +
                " from document_det as dd \n" +
                "inner join document as d on dd.document_id = d._id \n" +
                "inner join product as p on dd.product_id = p._id \n" +
                "where d.request_date between ? and ? \n" +
                "group by p._id \n" +
                "UNION ALL \n" +
                "select p._id, p.parent_id, p.name, p.is_group, \n" +
                "0.0 as qty, \n" +
                "0 as price, \n" +
                "0.0 as weight \n" +
                " from sales s, product p \n" +
                "WHERE s.parent_id = p._id and p.is_group = 1 \n" +
                ")\n" +
                "SELECT DISTINCT * FROM sales s \n" +
                "where s.parent_id = ? and (s.is_group = 1 or (s.qty > 0.0)) \n" +
                "order by s.is_group DESC, s.name", new String[] { dateStart.toString(), dateEnd.toString(), parent } );
    }

    /**
     * Nested callers receive the same connection. The first call may run SchemaHelper.onCreate or
     * onUpgrade inside getWritableDatabase.
     */
    public synchronized SQLiteDatabase open() {
        openCount++;
        if (openCount == 1) database = helper.getWritableDatabase();
        return database;
    }

    /**
     * The state becomes 2 only when docFinalized is true; otherwise doc_state is left as it was. A
     * null docFinalized throws when it is unboxed.
     */
    public void updateRegistration(Boolean docFinalized, String id, String registrationNum, String registrationSum, String registrationMessage) {
        ContentValues values = new ContentValues();

        values.put("reg_num", registrationNum);
        values.put("request_sum", registrationSum);
        if (docFinalized)
            values.put("doc_state", 2);
        values.put("request_message", registrationMessage);

        database.update("document", values, "_id="+id, null);
    }

    private static class SchemaHelper extends SQLiteOpenHelper {
        public SchemaHelper(Context context) {
            // Raising this version number makes SQLiteOpenHelper call onUpgrade with the old
            // version on the next open.
            super(context, "AmilManager.sqlite", null, 14);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("DB onCreate", db.toString());
            // Runs the statements in array order, using resources from BaseApp's context rather
            // than the context given to the helper.
            for (String ddl : BaseApp.getContext().getResources().getStringArray(R.array.ddl_of_database)) {
                db.execSQL(ddl);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DB onUpgrade", String.format("New version: %d, Old version: %d", newVersion, oldVersion));

            // Each step brings the file to its version, so a file older than it takes every later
            // step in turn.
            if (oldVersion < 9) {
                // Drops every listed table and rebuilds from the full DDL, so their stored rows
                // are lost. That DDL already holds the later steps.
                db.execSQL("DROP TABLE IF EXISTS product");
                db.execSQL("DROP TABLE IF EXISTS client");
                db.execSQL("DROP TABLE IF EXISTS document_det");
                db.execSQL("DROP TABLE IF EXISTS document");
                db.execSQL("DROP TABLE IF EXISTS location");
                db.execSQL("DROP TABLE IF EXISTS waybill");
                onCreate(db);
                return;
            }

            // Only versions 9 and later reach this point, so only version 9 databases get the guid
            // column here.
            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE document ADD COLUMN guid VARCHAR(36)");
            }

            if (oldVersion < 11) {
                // Each update_N array runs in resource order, after every lower step has run.
                for (String ddl : BaseApp.getContext().getResources().getStringArray(R.array.update_11)) {
                    db.execSQL(ddl);
                }
            }

            if (oldVersion < 12) {
                for (String ddl : BaseApp.getContext().getResources().getStringArray(R.array.update_12)) {
                    db.execSQL(ddl);
                }
            }

            if (oldVersion < 13) {
                for (String ddl : BaseApp.getContext().getResources().getStringArray(R.array.update_13)) {
                    db.execSQL(ddl);
                }
            }

            if (oldVersion < 14) {
                for (String ddl : BaseApp.getContext().getResources().getStringArray(R.array.update_14)) {
                    db.execSQL(ddl);
                }
            }
        }
    }
}
