/*
 * Robolectric tests of the main screen's load-references and send-orders menu items, run against
 * two stub processes: a data stub, and a manager stub that receives the data stub's URL under
 * DATA_URL. Setup fixes the device id, points the manager URL preference at the manager stub,
 * starts the main screen with permissions granted, then waits for the password the stub hands out
 * and for the gate answer. Each test therefore begins registered. The count and field helpers read
 * the app database directly, opening and releasing it around every query.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kz.quarador.manager.activity.MainActivity;
import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.utils.AppSettings;
import kz.quarador.manager.utils.ReturnDocument;

/**
 * Load references and send documents against the data server's replacement, with the settings
 * that the manager stand-in hands out at register.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends AppTest {
    /**
     * Started once for the whole class in startStubs and shared by every test; the manager stub
     * depends on this one's URL.
     */
    static Stub data;
    static Stub manager;
    MainActivity main;

    @BeforeClass
    public static void startStubs() throws Exception {
        data = new Stub("data-server.js");
        // The data stub must already be running here, because its URL is passed to the manager
        // stub at start.
        manager = new Stub("manager-server.js", "DATA_URL", data.url());
    }

    @AfterClass
    public static void stopStubs() {
        // Stops the stubs in the reverse of their start order.
        manager.stop();
        data.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The manager stub registers the device under this id, so every test sees the same agent.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "agent-device-1");
        setPreference("manager_server_url", manager.url());
        main = ManagerServerTest.startGranted();
        // Menu actions need the credentials from registration; the password reaching "secret1"
        // shows the settings have been applied.
        waitUntil(() -> AppSettings.getPassword().equals("secret1"));
        awaitGateAnswer();
    }

    static int count(String table) {
        AmilDatabase db = AmilDatabase.getInstance();
        // The table name is concatenated into the SQL, so only the fixed names used in these tests
        // are passed.
        Cursor cursor = db.open().rawQuery("select count(*) from " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.release();
        return count;
    }

    void waitToast(int text) throws InterruptedException {
        waitUntil(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadFillsReferencesAndReportsErrors() throws Exception {
        openGate(main, R.id.action_load_references);
        waitToast(R.string.loaded);
        // These counts come from the data stub's fixture data, one per reference table.
        assertEquals(7, count("product"));
        assertEquals(3, count("client"));
        assertEquals(2, count("organization"));
        assertEquals(3, count("history_sale"));

        AppSettings.setPassword("wrong");
        shadowOf(main).clickMenuItem(R.id.action_load_references);
        waitToast(R.string.error_load_history);
        // The product count is still 7, which shows that a failed history load leaves the
        // references loaded earlier in place.
        assertEquals(7, count("product"));

        // Starting a stub and then waiting for its process to exit yields a URL with nothing
        // listening, which produces a connection error.
        Stub stopped = new Stub("data-server.js");
        stopped.stop();
        stopped.process.waitFor();
        AppSettings.setInternetUrl(stopped.url());
        // Clearing the toast means the wait can only match a toast raised by the next click.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_load_references);
        waitToast(R.string.error_connection);
    }

    /**
     * Saves a one-line document of the given type, dated now, and returns its id.
     */
    static int save(int type, String productId, float price, float qty) {
        return DocumentsTest.saveDocument(type, 1, System.currentTimeMillis(), productId, price, qty);
    }

    static String field(int id, String column) {
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        Cursor cursor = db.getDocumentHeader(id);
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        db.release();
        return value;
    }

    @Test
    public void sendRegistersDocumentsAndKeepsRefusedOnes() throws Exception {
        openGate(main, R.id.action_load_references);
        waitToast(R.string.loaded);
        int order = save(0, "p1", 350f, 2f);
        int refund = save(1, "p4", 175f, 1f);
        shadowOf(main).clickMenuItem(R.id.action_send_orders);
        waitToast(R.string.result_send_ok);
        // "700.00" is the price 350 times the quantity 2; doc_state "2" marks a document the
        // server accepted.
        assertEquals("2", field(order, "doc_state"));
        assertEquals("700.00", field(order, "request_sum"));
        assertEquals("175.00", field(refund, "request_sum"));
        assertEquals("Зарегистрирован " + field(refund, "reg_num"), field(refund, "request_message"));

        // The product id is changed to one the data stub does not know, so that stub refuses this
        // document.
        ReturnDocument unknown = new ReturnDocument().loadById(save(0, "p1", 350f, 1f));
        unknown.getLine(0).productId = "p404";
        unknown.save();
        shadowOf(main).clickMenuItem(R.id.action_send_orders);
        waitToast(R.string.error_send_docs);
        // A refused document keeps doc_state "1" and stores the server's reason in
        // request_message.
        assertEquals("1", field(unknown.id, "doc_state"));
        assertEquals("Неизвестный товар: p404", field(unknown.id, "request_message"));

        // With an empty internet URL, sending fails before any server is reached, so the generic
        // send error is shown.
        AppSettings.setInternetUrl("");
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_send_orders);
        waitToast(R.string.error_send_docs);
    }
}
