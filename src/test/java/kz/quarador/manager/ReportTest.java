/*
 * A single Robolectric test of the sales report. It seeds the catalogue and four documents, opens
 * the report through the gated menu item, and narrows the date range to the last three days. It
 * then checks the group list and the totals after drilling down into each group.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.quarador.manager.activity.MainActivity;
import kz.quarador.manager.reports.ReportSales;
import kz.quarador.manager.utils.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void reportNetsSalesInRangeAndDrillsDown() throws Exception {
        DocumentsTest.catalogue();
        long now = System.currentTimeMillis();
        // For p1, an order of 2 today and a return of 1 yesterday net to 1 at 350, so 350. For p4,
        // the order of 3 today at 180 gives 540. The p4 order from ten days ago falls outside the
        // range.
        DocumentsTest.saveDocument(0, 1, now, "p1", 350f, 2f);
        DocumentsTest.saveDocument(1, 1, now - DAY, "p1", 350f, 1f);
        DocumentsTest.saveDocument(0, 2, now, "p4", 180f, 3f);
        DocumentsTest.saveDocument(0, 1, now - 10 * DAY, "p4", 180f, 5f);

        AppSettings.setInternetUrl("http://127.0.0.1:8081/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openGate(main, R.id.action_report_sales);
        Intent open;
        // Intents without a component are skipped until the explicit one that opens the report.
        do {
            open = shadowOf(main).getNextStartedActivity();
        } while (open.getComponent() == null);
        ReportSales report = Robolectric.buildActivity(ReportSales.class, open).setup().get();
        String today = ReportSales.dateFormat.format(new java.util.Date(now));
        assertEquals(today, ((TextView) report.findViewById(R.id.txtDate1)).getText().toString());
        // Both date fields start at today.
        assertEquals(today, ((TextView) report.findViewById(R.id.txtDate2)).getText().toString());

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(now - 3 * DAY);
        report.findViewById(R.id.txtDate1).performClick();
        DocumentsTest.pickDate(from);
        report.findViewById(R.id.txtDate2).performClick();
        DocumentsTest.pickDate(Calendar.getInstance());
        report.findViewById(R.id.btnReport).performClick();
        // Building the report switches to the tab at position 1.
        assertEquals(1, ((TabLayout) report.findViewById(R.id.report_tabs)).getSelectedTabPosition());

        ListView list = report.findViewById(R.id.listNom);
        DocumentsTest.waitRows(list, "Молочная продукция", "Хлеб");
        // Clicking a group replaces the list with that group's products.
        list.performItemClick(null, DocumentsTest.rowOf(list, "Молочная продукция"), 0);
        DocumentsTest.waitRows(list, "Молоко 1л");
        Cursor milk = (Cursor) list.getAdapter().getItem(0);
        assertEquals(1f, milk.getFloat(milk.getColumnIndex("qty")), 0.001);
        assertEquals(350f, milk.getFloat(milk.getColumnIndex("price")), 0.001);
        assertEquals("Кол-во: 1.0; Вес: 3.09; Сумма: 350.0", DocumentsTest.footer(report));

        // The previous button returns the list to the groups.
        report.findViewById(R.id.btnPrev).performClick();
        DocumentsTest.waitRows(list, "Молочная продукция", "Хлеб");
        list.performItemClick(null, DocumentsTest.rowOf(list, "Хлеб"), 0);
        DocumentsTest.waitRows(list, "Батон");
        // The 540.0 total is 3 times 180 from today's p4 order; the order from ten days ago is not
        // counted.
        assertEquals("Кол-во: 3.0; Вес: 1.2; Сумма: 540.0", DocumentsTest.footer(report));
    }
}
