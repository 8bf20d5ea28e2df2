/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time pickers. The callback set by setCallback (it may be set after the picker is shown)
 * gets, for a date, "yyyy年MM月dd日" and "yyyy-MM-dd"; for a time, "HH:mm" and "HH:mm:ss".
 */
public class DateDialog {

    public interface SelectTimeCallback {
        void select(String simple, String detail);
    }

    private final Context context;

    private SelectTimeCallback callback;

    public DateDialog(Context context) {
        this.context = context;
    }

    public void setCallback(SelectTimeCallback callback) {
        this.callback = callback;
    }

    /** Shows a date picker limited to [minMillis, maxMillis]; 0 means no limit on that side. */
    public void newDateView(long maxMillis, long minMillis) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (callback != null) {
                    callback.select(String.format(Locale.CHINA, "%04d年%02d月%02d日", year, month + 1, day),
                            String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day));
                }
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        if (minMillis != 0) {
            // from the start of that day: the picker's dates are midnights
            Calendar min = Calendar.getInstance();
            min.setTimeInMillis(minMillis);
            min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            dialog.getDatePicker().setMinDate(min.getTimeInMillis() / 1000 * 1000);
        }
        if (maxMillis != 0) {
            dialog.getDatePicker().setMaxDate(maxMillis);
        }
        dialog.show();
    }

    /** Shows a 24-hour time picker starting at the current time. */
    public void newTimeView() {
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                if (callback != null) {
                    callback.select(String.format(Locale.CHINA, "%02d:%02d", hour, minute),
                            String.format(Locale.CHINA, "%02d:%02d:00", hour, minute));
                }
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }
}
