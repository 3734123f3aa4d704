package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belnebex.android.tabletmeasure.R;

import java.util.Date;

/**
 * Handles multiple scenarios where a user must select a date (and time).
 * The request id is passed through and can be used to differentiate between
 * scenarios.
 */
public final class DateTimePickerDialog extends DialogFragment {

    /**
     * Creates and shows a new instance of {@link DateTimePickerDialog}.
     * This fragment is created through {@link Fragment#instantiate} and the
     * compatibility library is not used.
     * 
     * @param activity Activity to run this in
     * @param date Date to use as default
     * @param requestId a request id to differentiate between the scenarios which use this dialog
     */
    public static void show(Activity activity, Date date, int requestId) {
        // The cast holds because instantiate builds the class named here; the fragment is then
        // rebuilt from its arguments after a configuration change, so all input must travel in the
        // Bundle.
        DateTimePickerDialog dialog = (DateTimePickerDialog) Fragment.instantiate(
                activity, DateTimePickerDialog.class.getName());
        Bundle params = new Bundle(2);
        // Stored as epoch milliseconds because a Bundle cannot hold a Date; a null date fails here
        // with a NullPointerException.
        params.putLong("d", date.getTime());
        params.putInt("f", requestId);
        dialog.setArguments(params);
        dialog.show(activity.getFragmentManager(), "select_date_time");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_select_datetime_ttl);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_datetime, null);
        final DatePicker datePicker = view.findViewById(R.id.select_datetime_date);
        final TimePicker timePicker = view.findViewById(R.id.select_datetime_time);
        Date date = new Date(getArguments().getLong("d"));
        // Date years count from 1900, so 1900 is added back; months stay zero-based, as DatePicker
        // also expects.
        datePicker.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
        // Set before the hour so the hour is shown in 24-hour form, 0 to 23.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(date.getHours());
        timePicker.setCurrentMinute(date.getMinutes());
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The reverse of the offset above: a picked year of 2024 becomes 124. Seconds are
                // reset to 0, so any seconds in the default are lost.
                Date picked = new Date(datePicker.getYear() - 1900, datePicker.getMonth(),
                        datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute(), 0);
                ((OnDateTimeSetListener) getActivity()).onDateTimeSet(picked, getArguments().getInt("f"));
            }
        });
        // Dismisses with no callback, so the listener only learns of a confirmed choice.
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    /**
     * Interface to listen to when a date/time is selected.
     */
    public interface OnDateTimeSetListener {

        /**
         * Notifies that a Date was set by user.
         * 
         * @param date date set by user
         * @param requestId request id indicating scenario this dialog was used for
         */
        public void onDateTimeSet(Date date, int requestId);

    }

}
