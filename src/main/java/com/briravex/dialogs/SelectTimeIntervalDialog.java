/*
 * Asks for an amount and a unit through a number picker bounded by minimum and maximum and a
 * spinner of unit names, with an optional check box. When the check box is shown and ticked, the
 * picker and spinner are disabled and isChecked reports true. The caller reads the result back
 * through getValue, getType and isChecked once the dialog is closed.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.ThemeUtilities;

public class SelectTimeIntervalDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	private CheckBox iCheckBox;
	/**
	 * This is kept so that a hidden check box never counts as ticked, whatever checked argument
	 * was given.
	 */
	private boolean iCheckBoxVisible;
	private NumberPicker iNumberPicker;
	private Spinner iSpinner;

	private SelectTimeIntervalDialog(Context context) {
		super(context, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		else getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
	}

	public SelectTimeIntervalDialog(Activity activity, String subtitle, int value, int minimum, int maximum, String[] units, int unit) {
		this(activity);
		// This form has no check box, so the picker and spinner stay enabled.
		init(subtitle, value, minimum, maximum, units, unit, false, null, false);
	}

	public SelectTimeIntervalDialog(Activity activity, String subtitle, int value, int minimum, int maximum, String[] units, int unit,
			boolean checkBoxVisible, String checkBoxText, boolean checked) {
		this(activity);
		init(subtitle, value, minimum, maximum, units, unit, checkBoxVisible, checkBoxText, checked);
	}

	private void init(String subtitle, int value, int minimum, int maximum, String[] units, int unit, boolean checkBoxVisible,
			String checkBoxText, boolean checked) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = layoutInflater.inflate(R.layout.select_time_interval_dialog, null);
	    ((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);
	    view.findViewById(R.id.subtitle).setVisibility((subtitle == null) ? View.GONE : View.VISIBLE);
	    iNumberPicker = (NumberPicker) view.findViewById(R.id.value);
	    iNumberPicker.setMinValue(minimum);
	 	iNumberPicker.setMaxValue(maximum);
		// A value below minimum is raised to minimum.
		iNumberPicker.setValue(Math.max(minimum, value));
		ArrayAdapter<String> adapter =
				new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, units);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iSpinner = (Spinner) view.findViewById(R.id.type);
		iSpinner.setAdapter(adapter);
		// unit must be a valid index into units.
		iSpinner.setSelection(unit);
		iCheckBoxVisible = checkBoxVisible;
		iCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
		// The check box is set up even when hidden, so iCheckBox is never null for the other
		// methods.
		iCheckBox.setText(checkBoxText);
		iCheckBox.setChecked(checked);
		iCheckBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
		iCheckBox.setOnCheckedChangeListener(this);
	    setView(view);
	    // setChecked ran before the listener was registered, so this call applies the starting
	    // state to the picker and spinner directly.
	    onCheckedChanged(iCheckBox, iCheckBox.isChecked());
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// A ticked check box that is hidden is treated as unticked, which leaves the picker and
		// spinner enabled.
		checked = iCheckBoxVisible && checked;
		iNumberPicker.setEnabled(!checked);
	    iSpinner.setEnabled(!checked);
	}

	public boolean isChecked() { return iCheckBoxVisible && iCheckBox.isChecked(); }

	public int getValue() { return iNumberPicker.getValue(); }

	/**
	 * Returns the position of the chosen unit in units.
	 */
	public int getType() { return iSpinner.getSelectedItemPosition(); }
}
