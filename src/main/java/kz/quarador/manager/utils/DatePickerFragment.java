/*
 * Shows a DatePickerDialog preset to a given date and reports the user's choice to a listener. The
 * caller must call setupWithCurrentDate or setupWithDate before showing the fragment, because the
 * date, context and listener live only in fields and are not saved in arguments or state. A copy
 * that the fragment manager recreates therefore has a null date, and onCreate closes it before
 * onCreateDialog could use the missing date.
 */
package kz.quarador.manager.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener listener;
    private Date date;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the fragment manager, e.g. after rotation, it has no setup: nothing to show.
        if (date == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar splits the date in the default time zone. MONTH is zero-based, which is the
        // form DatePickerDialog expects, so no adjustment is made.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(context, listener, year, month, day);
    }

    /**
     * Both setup methods return this, so a call can be chained straight into show.
     */
    public DatePickerFragment setupWithCurrentDate(Context context, DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
        this.date = new Date();
        this.context = context;
        return this;
    }

    public DatePickerFragment setupWithDate(Context context, Date date, DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
        this.date = date;
        this.context = context;
        return this;
    }
}
