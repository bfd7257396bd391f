/*
 * Shows a date picker dialog that opens on today's date and reports the chosen date back to this
 * same fragment through onDateSet.
 */
package com.rb.teke_driver.communication;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, the same base DatePickerDialog expects, so the value is
        // passed on unchanged.
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
        return dpDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

    }
}
