/*
 * Robolectric tests that drive the real activities the way a user would: main list, document,
 * client list, product list and keypad. They run against a catalogue inserted before each test.
 * Each started activity is taken from the shadow's queue and built with its intent, and its result
 * is fed back to the caller with receiveResult. So each screen runs on its own while data moves
 * through the shared database. Dialogs and background loads deliver on the main looper, so helpers
 * idle it or wait for the footer text or list rows before asserting.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kz.quarador.manager.activity.ClientListActivity;
import kz.quarador.manager.activity.DocumentActivity;
import kz.quarador.manager.activity.InputActivity;
import kz.quarador.manager.activity.MainActivity;
import kz.quarador.manager.activity.ProductListActivity;
import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.utils.ReturnDocument;

/**
 * Writing orders and refunds through the real screens: list, document, products, keypad, save.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends AppTest {
    /**
     * One day in milliseconds, used to place documents on earlier dates.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        // The base class has already given this test a fresh database, so the catalogue is the
        // only data apart from what the test writes.
        catalogue();
    }

    /** Organizations, product tree, clients and history, through AmilDatabase's inserts. */
    static void catalogue() {
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        db.insertOrganization(1, "ORG1", "ТОО Молочный двор");
        db.insertOrganization(2, "ORG2", "ТОО Степной хлеб");
        // Groups have is_group "true" and parent "0", the top of the tree; each product points at
        // its group's id.
        db.insertProduct("g1", "Молочная продукция", "0", "0", "0", "true", "0");
        db.insertProduct("g2", "Хлеб", "0", "0", "0", "true", "0");
        db.insertProduct("p1", "Молоко 1л", "g1", "350", "40", "false", "1.03");
        // Zero quantity in stock, so the in-stock filter hides this product.
        db.insertProduct("p2", "Сметана 400г", "g1", "520", "0", "false", "0.4");
        db.insertProduct("p4", "Батон", "g2", "180", "60", "false", "0.4");
        db.insertClient("c1", "Магазин Айгерим", "ИП Айгерим Сапарова", "false", "Абая 10");
        db.insertClient("c2", "Магазин Береке", "ТОО Береке Трейд", "false", "Достык 5");
        // Sales history exists only for the second client and the first product, and the product
        // list shows it beside that product.
        db.insertHistory("c2", "p1", "08.12: 12");
        db.release();
    }

    /** Saves a document through ReturnDocument, as the document screen does. */
    static int saveDocument(int type, int state, long docDate, String productId, float price, float qty) {
        // The document is filled in memory and written by save. State 1 is the state getItemList
        // reads for sending; state 0 is a draft.
        ReturnDocument doc = new ReturnDocument();
        doc.type = type;
        doc.docDate = new java.util.Date(docDate);
        doc.requestDate = new java.util.Date(docDate);
        doc.setClient("c1", "Магазин Айгерим");
        doc.addLine(productId, null, price, qty, 0);
        doc.state = state;
        assertTrue(doc.save());
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        // The whole date range for the type is read and the last row is taken as the new
        // document's id, which relies on the newest document sorting last.
        Cursor cursor = db.getDocumentsByTypeAndDate(0L, Long.MAX_VALUE, type);
        cursor.moveToLast();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        db.release();
        return id;
    }

    static String footer(Activity activity) {
        return ((TextView) activity.findViewById(R.id.footer)).getText().toString();
    }

    static void waitFooter(Activity activity, String expected) throws InterruptedException {
        waitUntil(() -> footer(activity).equals(expected));
    }

    static void pickDate(Calendar date) {
        // Idling first lets the click that opened the picker show its dialog before the dialog is
        // fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months and Calendar months are both zero-based, so the values pass through
        // unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        clickPositive(dialog);
    }

    /** The dialog's buttons post their action to the main looper. */
    static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        // Idling first lets any pending dialog appear before the latest one is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A context-menu choice on a list row, as the framework hands it to the activity. */
    static void contextChoice(Activity activity, int itemId, int position) {
        // The framework would attach AdapterContextMenuInfo for the long-pressed row; this
        // override supplies it, so the activity reads this position.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
        // Selecting through the context-menu feature routes the item to the activity's context
        // item handler.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    /** Runs the keypad for the started intent and returns its result. */
    static Intent keypad(Intent started, String keys, int reasonPosition) throws InterruptedException {
        InputActivity input = Robolectric.buildActivity(InputActivity.class, started).setup().get();
        // Pressing cancel first clears the value the intent brought, so the keys replace it:
        // editing a line at quantity 2 with keys "5" gives 5, not 25.
        input.findViewById(R.id.cancel).performClick();
        for (char key : keys.toCharArray()) {
            // A dot maps to the dot key and each digit indexes the ten digit buttons in order; any
            // other character falls outside the array and throws.
            int id = key == '.' ? R.id.dot : new int[]{R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
                    R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine}[key - '0'];
            input.findViewById(id).performClick();
        }
        // A negative position leaves the reason spinner alone. Otherwise the looper is idled so
        // the selection listener runs before OK.
        if (reasonPosition >= 0) {
            ((Spinner) input.findViewById(R.id.spinnerReturnReason)).setSelection(reasonPosition);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        input.findViewById(R.id.ok).performClick();
        // OK must finish the keypad with a result, which is then handed back to the caller.
        assertTrue(input.isFinishing());
        return shadowOf(input).getResultIntent();
    }

    /** Picks the row with this name in the product list and answers the keypad. */
    static void pickProduct(ProductListActivity products, String name, String keys,
                            int reasonPosition) throws InterruptedException {
        ListView list = products.findViewById(R.id.listNom);
        int position = rowOf(list, name);
        // A click on a product row starts the keypad rather than returning to the document.
        list.performItemClick(null, position, 0);
        Intent started = shadowOf(products).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(products).receiveResult(started, Activity.RESULT_OK, keypad(started, keys, reasonPosition));
    }

    static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            // Adapter items are cursors positioned at their row; -1 means the name is not listed.
            if (name.equals(c.getString(c.getColumnIndex("name"))))
                return i;
        }
        return -1;
    }

    static void waitRows(ListView list, String... names) throws InterruptedException {
        waitUntil(() -> {
            // Loads run in the background, so the list must reach the exact row count and hold
            // every name before the test goes on.
            if (list.getAdapter() == null || list.getAdapter().getCount() != names.length)
                return false;
            for (String name : names)
                if (rowOf(list, name) < 0)
                    return false;
            return true;
        });
    }

    /** Products tab and its button: the product list, at the top of the tree. */
    static ProductListActivity openProducts(DocumentActivity doc) throws InterruptedException {
        ((TabLayout) doc.findViewById(R.id.doc_tabs)).getTabAt(1).select();
        // The second tab is selected before the add button is pressed, and the intent the button
        // starts is the product list.
        doc.findViewById(R.id.fab_doc).performClick();
        Intent productsIntent = shadowOf(doc).getNextStartedActivity();
        ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class, productsIntent).setup().get();
        waitRows(products.findViewById(R.id.listNom), "Молочная продукция", "Хлеб");
        return products;
    }

    /** The "Хлеб" group in the product list, and "Батон" with this quantity and reason. */
    static void addBread(DocumentActivity doc, String keys, int reasonPosition) throws InterruptedException {
        ProductListActivity products = openProducts(doc);
        ListView list = products.findViewById(R.id.listNom);
        list.performItemClick(null, rowOf(list, "Хлеб"), 0);
        waitRows(list, "Батон");
        pickProduct(products, "Батон", keys, reasonPosition);
        // Closing the product list hands the document a cancelled result; the picked lines still
        // appear on the document, as the order test checks.
        shadowOf(doc).receiveResult(products.getIntent(), Activity.RESULT_CANCELED, null);
    }

    /** Back on the document, "Yes", then the status; returns the activity for checks. */
    static void saveWithStatus(DocumentActivity activity, int status) {
        // Back on the document opens a confirm dialog. Its positive button opens a list of
        // statuses, and the index picked there becomes the saved document's state.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickPositive(latestDialog());
        shadowOf(latestDialog()).clickOnItem(status);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Three documents: an order of 700 today, an order of 180 two days ago and a refund of 540
     * today. The list starts on today's orders.
     */
    @Test
    public void listShowsTodaysDocumentsByModeAndDatesAndRemembersMode() throws Exception {
        long now = System.currentTimeMillis();
        saveDocument(0, 1, now, "p1", 350f, 2f);
        saveDocument(0, 1, now - 2 * DAY, "p4", 180f, 1f);
        saveDocument(1, 1, now, "p4", 180f, 3f);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // 350 × 2 = 700; the earlier order is outside today's range.
        waitFooter(main, "Заказы: 1; Сумма: 700.0");

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_refunds, 0);
        // The refund is 180 × 3 = 540.
        waitFooter(main, "Возвраты: 1; Сумма: 540.0");
        drawer.performIdentifierAction(R.id.nav_orders, 0);
        waitFooter(main, "Заказы: 1; Сумма: 700.0");

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(now - 3 * DAY);
        drawer.performIdentifierAction(R.id.nav_tvDate1, 0);
        pickDate(from);
        // Moving the start three days back brings in the earlier order: 700 + 180 = 880 over 2
        // orders.
        waitFooter(main, "Заказы: 2; Сумма: 880.0");
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(now - DAY);
        drawer.performIdentifierAction(R.id.nav_tvDate2, 0);
        pickDate(to);
        // An end date of yesterday drops today's order, leaving 180; setting the end back to today
        // restores 880.
        waitFooter(main, "Заказы: 1; Сумма: 180.0");
        drawer.performIdentifierAction(R.id.nav_tvDate2, 0);
        pickDate(Calendar.getInstance());
        waitFooter(main, "Заказы: 2; Сумма: 880.0");

        drawer.performIdentifierAction(R.id.nav_refunds, 0);
        // The mode picked last, refunds, must survive stop and start as the title, and then a full
        // recreate as the list content.
        controller.pause().stop();
        controller.start().resume();
        assertEquals("Возвраты", main.getTitle().toString());
        controller.recreate();
        waitFooter(controller.get(), "Возвраты: 1; Сумма: 540.0");
    }

    @Test
    public void newOrderIsWrittenThroughAllScreensAndSaved() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        Intent docIntent = shadowOf(main).getNextStartedActivity();
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, docIntent).setup().get();
        // A new order hides the return reason spinner, which only refunds show.
        assertEquals(main.getString(R.string.order_new), ((TextView) doc.findViewById(R.id.title)).getText());
        assertEquals(View.GONE, doc.findViewById(R.id.spinnerReturnReason).getVisibility());

        doc.findViewById(R.id.txtOrganization).performClick();
        // Index 1 picks the second organization in the list.
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals("ТОО Степной хлеб", ((TextView) doc.findViewById(R.id.txtOrganization)).getText().toString());

        doc.findViewById(R.id.txtClient).performClick();
        Intent clientIntent = shadowOf(doc).getNextStartedActivity();
        ClientListActivity clients = Robolectric.buildActivity(ClientListActivity.class, clientIntent).setup().get();
        ListView clientList = clients.findViewById(R.id.listClient);
        // Both clients show at first; the search text narrows the list to one.
        waitUntil(() -> clientList.getAdapter().getCount() == 2);
        ((EditText) clients.findViewById(R.id.inputSearch)).setText("бер");
        waitUntil(() -> clientList.getAdapter().getCount() == 1);
        clientList.performItemClick(null, 0, 0);
        Intent chosen = shadowOf(clients).getResultIntent();
        assertEquals("ТОО Береке Трейд", chosen.getStringExtra("full_name"));
        // The client list's result, which also carries the full name, is handed to the document,
        // and the document shows the short name.
        shadowOf(doc).receiveResult(clientIntent, Activity.RESULT_OK, chosen);
        assertEquals("Магазин Береке", ((TextView) doc.findViewById(R.id.txtClient)).getText().toString());

        Calendar request = Calendar.getInstance();
        request.add(Calendar.DAY_OF_MONTH, 2);
        doc.findViewById(R.id.txtRequestDate).performClick();
        pickDate(request);
        doc.findViewById(R.id.txtComment).performClick();
        AlertDialog comment = latestDialog();
        ((EditText) shadowOf(comment).getView()).setText("до обеда");
        clickPositive(comment);
        assertEquals("до обеда", ((TextView) doc.findViewById(R.id.txtComment)).getText().toString());

        ProductListActivity products = openProducts(doc);
        ListView list = products.findViewById(R.id.listNom);
        // Enter the first group, go back to the top with the previous button, then enter it again,
        // so the navigation stack is checked both ways.
        list.performItemClick(null, rowOf(list, "Молочная продукция"), 0);
        waitRows(list, "Молоко 1л", "Сметана 400г");
        products.findViewById(R.id.btnPrev).performClick();
        waitRows(list, "Молочная продукция", "Хлеб");
        list.performItemClick(null, rowOf(list, "Молочная продукция"), 0);
        waitRows(list, "Молоко 1л", "Сметана 400г");
        // The in-stock filter hides the product with quantity 0, leaving one row, whose history
        // text comes from the catalogue.
        shadowOf(products).clickMenuItem(R.id.action_in_stock);
        waitRows(list, "Молоко 1л");
        Cursor milk = (Cursor) list.getAdapter().getItem(0);
        assertEquals("08.12: 12", milk.getString(milk.getColumnIndex("history")));
        // Two units at 350 make 700; three loaves at 180 then add 540, giving 1240 in the product
        // list footer.
        pickProduct(products, "Молоко 1л", "2", -1);
        products.findViewById(R.id.btnPrev).performClick();
        waitRows(list, "Молочная продукция", "Хлеб");
        list.performItemClick(null, rowOf(list, "Хлеб"), 0);
        waitRows(list, "Батон");
        ((EditText) products.findViewById(R.id.inputSearchProduct)).setText("бат");
        waitRows(list, "Батон");
        pickProduct(products, "Батон", "3", -1);
        assertEquals("1240.0", footer(products));
        products.onClearSearchClick(null);
        products.finish();
        shadowOf(doc).receiveResult(products.getIntent(), Activity.RESULT_CANCELED, null);

        ListView lines = doc.findViewById(android.R.id.list);
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("1240.0", footer(doc));
        // Tapping the first line reopens the keypad with that line's quantity, 2.
        lines.performItemClick(null, 0, 0);
        Intent edit = shadowOf(doc).getNextStartedActivity();
        assertEquals(2f, edit.getFloatExtra("qty", 0), 0);
        shadowOf(doc).receiveResult(edit, Activity.RESULT_OK, keypad(edit, "5", -1));
        // Quantity 5 gives 5 × 350 + 540 = 2290.
        assertEquals("2290.0", footer(doc));
        // Context item 0 on row 1 removes the loaf line: 2290 − 540 = 1750.
        contextChoice(doc, 0, 1);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("1750.0", footer(doc));

        // Status 1 saves and closes the document. A new main screen then lists it with the second
        // client's id, the comment and state 1.
        saveWithStatus(doc, 1);
        assertTrue(doc.isFinishing());
        MainActivity after = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFooter(after, "Заказы: 1; Сумма: 1750.0");
        ListView rows = after.findViewById(android.R.id.list);
        Cursor row = (Cursor) rows.getAdapter().getItem(0);
        assertEquals("c2", row.getString(row.getColumnIndex("client_id")));
        assertEquals("до обеда", row.getString(row.getColumnIndex("description")));
        assertEquals(1, row.getInt(row.getColumnIndex("doc_state")));
    }

    @Test
    public void refundCarriesReturnReasonsOnHeaderAndLines() throws Exception {
        // doc_id -1 opens a new document, and doc_type 1 makes it a refund.
        Intent intent = new Intent().putExtra("doc_id", -1).putExtra("doc_type", 1);
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        assertEquals(doc.getString(R.string.refund_new), ((TextView) doc.findViewById(R.id.title)).getText());
        Spinner header = doc.findViewById(R.id.spinnerReturnReason);
        assertEquals(View.VISIBLE, header.getVisibility());
        // Position 3 of the header spinner becomes the saved document's returnReason 3.
        header.setSelection(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        doc.findViewById(R.id.txtClient).performClick();
        Intent clientIntent = shadowOf(doc).getNextStartedActivity();
        shadowOf(doc).receiveResult(clientIntent, Activity.RESULT_OK,
                new Intent().putExtra("id", "c1").putExtra("name", "Магазин Айгерим"));
        // One loaf at quantity 1.5, with the line reason at position 2.
        addBread(doc, "1.5", 2);

        saveWithStatus(doc, 1);
        assertTrue(doc.isFinishing());
        // The fresh database makes this the first document, id 1; its total is 1.5 × 180 = 270.
        ReturnDocument saved = new ReturnDocument().loadById(1);
        assertEquals(1, saved.type);
        assertEquals(3, saved.returnReason);
        assertEquals(2, saved.getLine(0).returnReason);
        assertEquals(1.5f, saved.getLine(0).quantity, 0);
        assertEquals(270f, saved.getTotal(), 0);
    }

    @Test
    public void saveValidatesClientLinesAndQuantities() throws Exception {
        Intent intent = new Intent().putExtra("doc_id", -1).putExtra("doc_type", 0);
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        // Entering a comment gives the document a change, so the back key leads to the save
        // dialogs.
        doc.findViewById(R.id.txtComment).performClick();
        AlertDialog comment = latestDialog();
        ((EditText) shadowOf(comment).getView()).setText("x");
        clickPositive(comment);

        // Without a client, even a status 0 save is refused with the client error, and the screen
        // stays open.
        saveWithStatus(doc, 0);
        assertEquals(doc.getString(R.string.result_error_client), ShadowToast.getTextOfLatestToast());
        assertFalse(doc.isFinishing());

        doc.findViewById(R.id.txtClient).performClick();
        shadowOf(doc).receiveResult(shadowOf(doc).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("id", "c1").putExtra("name", "Магазин Айгерим"));
        saveWithStatus(doc, 1);
        // With a client but no lines, status 1 is refused with the lines error.
        assertEquals(doc.getString(R.string.result_error_nomenkatura), ShadowToast.getTextOfLatestToast());
        assertFalse(doc.isFinishing());

        // A loaf line with quantity 0 makes status 1 fail on the quantity check.
        addBread(doc, "0", -1);
        saveWithStatus(doc, 1);
        assertEquals(doc.getString(R.string.result_error_nomenkatura_qty), ShadowToast.getTextOfLatestToast());
        assertFalse(doc.isFinishing());

        // The same document, zero-quantity line included, saves with status 0, and state 0 is read
        // back.
        saveWithStatus(doc, 0);
        assertTrue(doc.isFinishing());
        assertEquals(0, new ReturnDocument().loadById(1).state);

        ReturnDocument incomplete = new ReturnDocument();
        // A line without a product id never matches a lookup by product.
        incomplete.addLine(null, null, 0f, 1f, 0);
        assertNull(incomplete.findLineByProduct("p4"));
    }

    @Test
    public void failedSaveKeepsTheDocumentOpenWithItsEdits() throws Exception {
        int id = saveDocument(0, 0, System.currentTimeMillis(), "p1", 350f, 1f);
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, new Intent().putExtra("doc_id", id)).setup().get();
        doc.findViewById(R.id.txtComment).performClick();
        AlertDialog comment = latestDialog();
        ((EditText) shadowOf(comment).getView()).setText("после обеда");
        clickPositive(comment);
        AmilDatabase db = AmilDatabase.getInstance();
        SQLiteDatabase sql = db.open();
        // query_only makes the database refuse writes, so the save shows the save error and the
        // screen keeps the document open.
        sql.execSQL("PRAGMA query_only = 1");
        saveWithStatus(doc, 0);
        assertEquals(doc.getString(R.string.error_save_order), ShadowToast.getTextOfLatestToast());
        assertFalse(doc.isFinishing());

        // Once writes are allowed again, the same screen saves, and the comment typed before the
        // failure is what reaches the database.
        sql.execSQL("PRAGMA query_only = 0");
        db.release();
        saveWithStatus(doc, 0);
        assertTrue(doc.isFinishing());
        assertEquals("после обеда", new ReturnDocument().loadById(id).description);
    }

    @Test
    public void recreatedDocumentScreenDropsOpenDatePicker() throws Exception {
        Intent intent = new Intent().putExtra("doc_id", -1).putExtra("doc_type", 0);
        ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class, intent).setup();
        // Opens the request date picker, and the activity is then recreated while the picker is
        // showing.
        controller.get().findViewById(R.id.txtRequestDate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No picker fragment under this tag survives the recreate.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("date_picker_dialog"));
    }

    @Test
    public void registeredDocumentIsReadOnlyAndCannotBeDeleted() throws Exception {
        long now = System.currentTimeMillis();
        int registered = saveDocument(0, 1, now, "p1", 350f, 1f);
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        // Marks the first document as registered, with a number, sum and message, through the same
        // call that send makes.
        db.updateRegistration(true, String.valueOf(registered), "Н-001001", "350.00", "Зарегистрирован");
        db.release();
        saveDocument(0, 0, now, "p4", 180f, 1f);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The registered order at 350 and the draft at 180 make 530.
        waitFooter(main, "Заказы: 2; Сумма: 530.0");
        ListView rows = main.findViewById(android.R.id.list);
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, open).setup().get();
        // A registered document opens with its fields disabled, and back closes it without the
        // save dialog.
        assertFalse(doc.findViewById(R.id.txtClient).isEnabled());
        assertFalse(doc.findViewById(R.id.txtComment).isEnabled());
        doc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(doc.isFinishing());

        // Row 0 is the registered order, whose delete is refused; row 1, the draft, is then
        // deleted, and the footer drops to 350.
        contextChoice(main, 0, 0);
        assertEquals(main.getString(R.string.msg_cant_del_order), ShadowToast.getTextOfLatestToast());
        contextChoice(main, 0, 1);
        waitFooter(main, "Заказы: 1; Сумма: 350.0");
        // The draft's id no longer loads a date, while the registered document still does.
        assertNull(new ReturnDocument().loadById(registered + 1).docDate);
        assertNotNull(new ReturnDocument().loadById(registered).docDate);
    }
}
