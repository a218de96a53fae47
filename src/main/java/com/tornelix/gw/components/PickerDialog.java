package com.tornelix.gw.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.tornelix.westbend_taxi.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date and time picker dialog, opened on the given calendar's date and time. Its content
 * layout must hold a DatePicker (R.id.datePicker) and a TimePicker (R.id.timePicker). The values
 * are read back as the booking form builds its date: the month 1-based and the hour on the
 * 12-hour clock with an AM/PM flag.
 */
public class PickerDialog {

    private final Context context;
    private final GregorianCalendar calendar;
    private AlertDialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * The calendar is read only in setContentLayout. That method must run before show, dismiss or
     * any getter, because they use the dialog and views it creates.
     */
    public PickerDialog(Context context, GregorianCalendar calendar) {
        this.context = context;
        this.calendar = calendar;
    }

    /**
     * Builds the dialog around the layout. The listener gets the OK button
     * (DialogInterface.BUTTON_POSITIVE); Cancel only closes the dialog.
     */
    public void setContentLayout(int layoutId, DialogInterface.OnClickListener listener) {
        View content = LayoutInflater.from(context).inflate(layoutId, null);
        datePicker = content.findViewById(R.id.datePicker);
        timePicker = content.findViewById(R.id.timePicker);
        // Calendar and DatePicker both count months from 0, so no shift is needed here. getMonth
        // adds 1 on the way out.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(false);
        // setCurrentHour takes 0 to 23 even in 12-hour view, and the picker shows the AM/PM half
        // itself.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public int getYear() {
        return datePicker.getYear();
    }

    /** 1 = January. */
    public int getMonth() {
        return datePicker.getMonth() + 1;
    }

    public int getDay() {
        return datePicker.getDayOfMonth();
    }

    /** 1 to 12. */
    public int getHour() {
        // For example, 0 (midnight) and 12 (noon) both give 12, and 15 gives 3.
        int hour = timePicker.getCurrentHour() % 12;
        return hour == 0 ? 12 : hour;
    }

    public int getMinute() {
        return timePicker.getCurrentMinute();
    }

    /** 0 = AM, 1 = PM. */
    public int getAmPm() {
        // Hours 12 to 23 count as PM, so noon is PM and midnight is AM.
        return timePicker.getCurrentHour() >= 12 ? Calendar.PM : Calendar.AM;
    }
}
