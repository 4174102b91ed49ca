/*
 * Two DatePickers, bound by ButterKnife from dialog_date_picker, give the ends of the range.
 * onOKClick turns each into a midnight Calendar and puts them in order. It then steps a clone one
 * day at a time up to and including the later end. The resulting list goes to the listener
 * attached in onAttach before the dialog dismisses itself. Cancel just dismisses and tells the
 * host nothing.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Asks for a range of days with a "from" and a "to" picker, both starting on today. OK hands the
 * host every day of the range, earliest first (one day when both pickers show the same date), so
 * the list is never empty. The host activity must implement DatePickerDialogListener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface DatePickerDialogListener {
        void onDatePickerPositiveClick(List<Date> datesList);
    }

    @BindView(R.id.start_date_picker)
    DatePicker startDatePicker;
    @BindView(R.id.end_date_picker)
    DatePicker endDatePicker;

    private DatePickerDialogListener mListener;

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public DatePickerDialog() { }

    public static DatePickerDialog newInstance() {
        return new DatePickerDialog();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only OK or Cancel close it.
        setCancelable(false);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
        // Fills the picker fields and wires OK and Cancel, so it must run before any click can
        // arrive.
        ButterKnife.bind(this, rootView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_title_date_picker)
               .setView(rootView);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DatePickerDialogListener, or this cast throws.
        mListener = (DatePickerDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        Calendar first = toCalendar(startDatePicker);
        Calendar last = toCalendar(endDatePicker);

        // The pickers may be set in either order; the range always runs from the earlier day.
        if (first.after(last)) {
            Calendar swap = first;
            first = last;
            last = swap;
        }

        List<Date> dates = new ArrayList<>();
        // Cloned so that first keeps the start while day moves. From the 30th of a 31-day month to
        // the 2nd of the next, the loop adds four days.
        Calendar day = (Calendar) first.clone();
        // The range includes last: the loop stops only once day passes it, and since both are at
        // midnight the last day is still added.
        while (!day.after(last)) {
            dates.add(day.getTime());
            // add carries into the month and year, so a range may cross their ends.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The listener runs before dismiss.
        mListener.onDatePickerPositiveClick(dates);
        dismiss();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    /**
     * The picker's day at 00:00:00.000 local time.
     */
    private static Calendar toCalendar(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        // clear() wipes the current time, so with hour, minute and second set to zero the
        // millisecond is zero too. Two pickers on the same day then compare equal and yield one
        // date.
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), 0, 0, 0);
        return calendar;
    }
}
