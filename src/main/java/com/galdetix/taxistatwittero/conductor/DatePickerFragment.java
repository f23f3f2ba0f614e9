/*
 * Shows a date dialog that opens on today's date and passes the chosen date to the DriverRegister
 * given in the constructor, which acts as the dialog's OnDateSetListener.
 */
package com.galdetix.taxistatwittero.conductor;

import java.util.Calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Selector de la fecha de nacimiento; la fecha elegida vuelve a DriverRegister.onDateSet.
 */
public class DatePickerFragment extends DialogFragment {
	private DriverRegister registro;

	public DatePickerFragment(DriverRegister registro) {
		this.registro = registro;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		// Calendar's month is zero-based, the same numbering DatePickerDialog takes, so it is
		// passed unchanged.
		return new DatePickerDialog(getActivity(), registro, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
