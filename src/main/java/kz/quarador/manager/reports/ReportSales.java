/*
 * Sales report screen with two tabs: a parameters tab where the user picks a start and end day,
 * and a result tab that lists report rows for one group and totals them. The activity seeds both
 * fragments' static date fields with today's range. The parameters fragment overwrites its own
 * copy from date pickers, and its run button passes that range through OnRunReportListener to the
 * activity. The activity then copies the range into the result fragment and restarts its loader.
 * The result fragment walks a static stack of group ids and reloads rows through a CursorLoader
 * that queries AmilDatabase off the main thread.
 */
package kz.quarador.manager.reports;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kz.quarador.manager.R;
import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.data.GroupCursorAdapter;
import kz.quarador.manager.utils.DatePickerFragment;
import kz.quarador.manager.utils.TabsPagerAdapter;

public class ReportSales extends AppCompatActivity implements OnRunReportListener {

    /**
     * Locale date format assigned in onCreate and read by ParamsFragment whenever it shows a date,
     * so it must be set before either date text is rendered.
     */
    public static DateFormat dateFormat;

    /**
     * Fragments added to the pager in onCreate; runReport reaches the result loader through
     * resultFragment.
     */
    ParamsFragment paramsFragment;
    ResultFragment resultFragment;

    @Override
    public void runReport(Long dateFrom, Long dateTo) {

        // ReportLoader reads these static fields when it loads, so they are written before the
        // restart.
        ResultFragment.dateFrom = dateFrom;
        ResultFragment.dateTo = dateTo;

        // restartLoader discards any previous load of loader 0 and starts a new one with the new
        // range, ending in ResultFragment.onLoadFinished.
        LoaderManager.getInstance(resultFragment).restartLoader(0, null, resultFragment);

        TabLayout tabLayout = findViewById(R.id.report_tabs);
        // Index 1 is the result tab, because onCreate adds the parameters fragment first and the
        // result fragment second.
        tabLayout.getTabAt(1).select();

    }

    /**
     * Фрагмент параметров отчета
     */
    public static class ParamsFragment extends Fragment implements View.OnClickListener {

        /**
         * Range chosen on this tab, in epoch milliseconds; seeded with today by the activity's
         * onCreate and kept apart from ResultFragment's copy until run is pressed.
         */
        public static Long dateFrom, dateTo;
        TextView dateFromView, dateToView;

        OnRunReportListener listener;

        /**
         * Turns the picked day into the last millisecond of that local day, so the range covers
         * the whole day. The month is zero-based both from the picker and in GregorianCalendar, so
         * a month value of 2 means March.
         */
        private void setToDate(DatePicker view, int year, int month, int day) {
            Calendar dateTime = new GregorianCalendar(year, month, day);
            dateTime.set(Calendar.HOUR_OF_DAY, 23);
            dateTime.set(Calendar.MINUTE, 59);
            dateTime.set(Calendar.SECOND, 59);
            dateTime.set(Calendar.MILLISECOND, 999);
            dateTo = dateTime.getTimeInMillis();
            dateToView.setText(ReportSales.dateFormat.format(dateTime.getTime()));
        }

        /**
         * Passes the range as it stands, so it uses the seeded values for today if no day was
         * picked.
         */
        private void onRunClicked(View view) {

            listener.runReport(dateFrom, dateTo);

        }

        /**
         * Mirror of setToDate for the start: the first millisecond, local midnight, of the picked
         * day.
         */
        private void setFromDate(DatePicker view, int year, int month, int day) {
            Calendar dateTime = new GregorianCalendar(year, month, day);
            dateTime.set(Calendar.HOUR_OF_DAY, 0);
            dateTime.set(Calendar.MINUTE, 0);
            dateTime.set(Calendar.SECOND, 0);
            dateTime.set(Calendar.MILLISECOND, 0);
            dateFrom = dateTime.getTimeInMillis();
            dateFromView.setText(ReportSales.dateFormat.format(dateTime.getTime()));
        }

        /**
         * The host activity must implement OnRunReportListener; if it does not, the cast failure
         * is rethrown with a message naming the host.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                listener = (OnRunReportListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(
                        context.toString()
                                + " must implement OnRunReportListener");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View view = inflater.inflate(R.layout.report_sales_params, container, false);

            dateFromView = view.findViewById(R.id.txtDate1);
            dateToView = view.findViewById(R.id.txtDate2);
            // Clicks on both date texts go to onClick, which tells them apart by view id.
            dateFromView.setOnClickListener(this);
            dateToView.setOnClickListener(this);

            Button runButton = view.findViewById(R.id.btnReport);
            runButton.setOnClickListener(v -> onRunClicked(v));

            // Both texts start with today, matching the defaults that the activity's onCreate
            // writes to dateFrom and dateTo.
            dateFromView.setText(dateFormat.format(new Date()));
            dateToView.setText(dateFormat.format(new Date()));

            return view;

        }

        @Override
        public void onClick(View view) {

            // Each click opens a new transaction on the parent fragment manager, and the picker
            // dialog is shown through it.
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();

            // Both listeners are built on every click, but only the one matching the clicked view
            // is handed to a picker.
            DatePickerDialog.OnDateSetListener fromListener = (view1, year, month, day) -> setFromDate(view1,
                        year,
                        month,
                        day);
            DatePickerDialog.OnDateSetListener toListener = (view1, year, month, day) -> setToDate(view1,
                        year,
                        month,
                        day);

            // txtDate1 edits the start and txtDate2 the end; any other id shows nothing.
            switch (view.getId()) {
                case R.id.txtDate1:
                    DatePickerFragment fromPicker = new DatePickerFragment().setupWithCurrentDate(this.getActivity(), fromListener);

                    fromPicker.show(ft, "date");
                    break;

                case R.id.txtDate2:
                    DatePickerFragment toPicker = new DatePickerFragment().setupWithCurrentDate(this.getActivity(), toListener);

                    toPicker.show(ft, "date");
                    break;

            }

        }
    }

    public static class ResultFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Range used by ReportLoader, written by the activity's onCreate and by runReport.
         */
        public static Long dateFrom, dateTo;

        private ListView listView;
        private Button prevButton;
        private TextView footer;

        /**
         * Stack of group ids, with the root "0" at the bottom and the shown group at the top.
         * Because it is static, it outlives view recreation, so the place in the tree is kept when
         * the view is rebuilt.
         */
        private static ArrayList<String> groupStack;
        /**
         * The navigation code keeps this equal to the top of groupStack, and it is the group that
         * ReportLoader queries.
         */
        private static String currentGroup;

        SimpleCursorAdapter adapter;

        AmilDatabase repository;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View view = inflater.inflate(R.layout.report_sales_list, container, false);

            prevButton = view.findViewById(R.id.btnPrev);
            // Disabled by default and enabled only when there is a level above the root to return
            // to.
            prevButton.setEnabled(false);
            listView = view.findViewById(R.id.listNom);

            footer = view.findViewById(R.id.footer);

            // On a rebuilt view the stack is reused: with more than one entry the top is restored
            // and back is allowed. On first use the stack is created holding only the root id "0".
            if (groupStack != null) {
                if (groupStack.size()>1) {
                    currentGroup = groupStack.get(groupStack.size() - 1);
                    prevButton.setEnabled(true);
                }
            } else {
                currentGroup = "0";
                groupStack = new ArrayList<>();
                groupStack.add(currentGroup);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Cursor cursor = adapter.getCursor();

                    // No cursor is attached until the first load finishes, so clicks before then
                    // are ignored.
                    if (cursor == null)
                        return;

                    cursor.moveToPosition(position);

                    // Only rows flagged as groups navigate: their _id is pushed and becomes the
                    // queried group, while ordinary rows do nothing.
                    if (cursor.getInt(cursor.getColumnIndex("is_group")) > 0) {
                        currentGroup = cursor.getString(cursor.getColumnIndex("_id"));
                        groupStack.add(currentGroup);
                        reloadData();

                        prevButton.setEnabled(true);
                    }
                }

            });

            prevButton.setOnClickListener(v -> goBack(v));

            return view;
        }

        /**
         * Pops the current group and reloads its parent. For example, the stack [0, 5, 9] becomes
         * [0, 5], currentGroup becomes 5 and back stays enabled. Back is disabled once only the
         * root remains, so this button never pops the stack empty.
         */
        private void goBack(View v) {
            groupStack.remove(groupStack.size() - 1);

            if (groupStack.size() == 1)
                prevButton.setEnabled(false);


            currentGroup = groupStack.get(groupStack.size() - 1);
            reloadData();
        }

        public void reloadData() {
            // Restarting, unlike initLoader, forces a new query that picks up the updated
            // currentGroup.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The database is opened here and released in onDestroyView, so each view gets one
            // open and one release.
            repository = AmilDatabase.getInstance();
            repository.open();

            // Starts with no cursor; the columns name, qty, weight and price are bound by position
            // to the four item views.
            adapter = new GroupCursorAdapter(getActivity(),
                    R.layout.report_sales_item,
                    null,
                    new String[]{"name", "qty", "weight", "price"},
                    new int[]{R.id.tvName, R.id.tvQty, R.id.tvWeight, R.id.tvPrice}
                    , 0);
            listView.setAdapter(adapter);

            // initLoader reuses an existing loader 0 and its last result after recreation;
            // otherwise it creates one through onCreateLoader.
            LoaderManager.getInstance(this).initLoader(0, null, this);

        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // The id and bundle are ignored, because the loader takes range and group from static
            // fields.
            return new ReportLoader(getActivity(), repository);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

            // Totals each numeric column over every row for the footer. For example, rows with qty
            // 2 and 3 show 5.0, since the floats are formatted with %s.
            float fQty = 0, fWeight = 0, fPrice = 0;
            if (cursor.moveToFirst())
                do {

                    fQty+=cursor.getFloat(cursor.getColumnIndex("qty"));
                    fWeight+=cursor.getFloat(cursor.getColumnIndex("weight"));
                    fPrice+=cursor.getFloat(cursor.getColumnIndex("price"));
                }
                while (cursor.moveToNext());
            footer.setText(String.format("Кол-во: %s; Вес: %s; Сумма: %s", fQty, fWeight, fPrice));

            // The totals loop leaves the cursor past the last row, but the adapter moves it to
            // each row's position itself, so the list is unaffected.
            adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            // Drops the adapter's hold on the cursor the loader is about to close.
            adapter.swapCursor(null);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Balances the open in onViewCreated.
            repository.release();
        }

        /**
         * A static nested class, so it holds no reference to the fragment; it reads the fragment's
         * static range and group when the query runs.
         */
        static class ReportLoader extends CursorLoader {
            AmilDatabase repository;

            public ReportLoader(Context context, AmilDatabase repository) {
                super(context);
                this.repository = repository;
            }

            @Override
            public Cursor loadInBackground() {
                // Runs on a background thread and reads the values at load time, so changes made
                // before a restart are picked up.
                return repository.getSalesReport(dateFrom, dateTo, currentGroup);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_activity);

        setTitle(getString(R.string.menu_report_sales));

        // Fragments are added in tab order, parameters at index 0 and results at index 1, which
        // runReport relies on.
        TabsPagerAdapter tabsadapter  = new TabsPagerAdapter(getSupportFragmentManager(), this);

        ViewPager viewPager = findViewById(R.id.view_pager);
        // add fragments to the list
        tabsadapter.addFragment(paramsFragment = new ParamsFragment(), "Параметры");
        tabsadapter.addFragment(resultFragment = new ResultFragment(), "Отчет");

        // Set the adapter onto the view pager
        viewPager.setAdapter(tabsadapter);
        TabLayout tabLayout = findViewById(R.id.report_tabs);

        tabLayout.setupWithViewPager(viewPager);
        // Keeps the selected tab in step with pager swipes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));


        // Set here so that the fragments format dates in the device's locale style.
        dateFormat = android.text.format.DateFormat.getDateFormat(this);

        // Builds today's range on one calendar, from local midnight to 23:59:59.999, reusing it
        // for the end after the start has been read.
        Calendar dateTime = new GregorianCalendar();
        dateTime.setTime(new Date());
        dateTime.set(Calendar.HOUR_OF_DAY, 0);
        dateTime.set(Calendar.MINUTE, 0);
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.MILLISECOND, 0);
        ResultFragment.dateFrom = dateTime.getTimeInMillis();
        dateTime.set(Calendar.HOUR_OF_DAY, 23);
        dateTime.set(Calendar.MINUTE, 59);
        dateTime.set(Calendar.SECOND, 59);
        dateTime.set(Calendar.MILLISECOND, 999);
        ResultFragment.dateTo = dateTime.getTimeInMillis();

        // Both fragments start with the same range, so running without picking dates reports
        // today.
        ParamsFragment.dateFrom = ResultFragment.dateFrom;
        ParamsFragment.dateTo = ResultFragment.dateTo;

    }

}
