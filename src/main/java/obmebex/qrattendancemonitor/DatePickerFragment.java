/*
 * A DialogFragment whose dialog is built from a calendar and a listener set beforehand.
 * setCalendar returns the fragment, so it can be chained with setListener before the fragment is
 * shown.
 */
package obmebex.qrattendancemonitor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog that opens on the given calendar's date and reports the pick to the listener.
 */
public class DatePickerFragment extends DialogFragment {
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener listener;

    public DatePickerFragment setCalendar(Calendar calendar) {
        this.calendar = calendar;
        return this;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The calendar field is read here with no null check, so setCalendar must come first.
        // Calendar.MONTH counts from zero, as DatePickerDialog does; January is passed as 0.
        return new DatePickerDialog(requireActivity(), listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
}
