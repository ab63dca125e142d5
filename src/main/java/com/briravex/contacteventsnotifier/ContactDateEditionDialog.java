/*
 * Dialog for editing a contact date, with a text description and a year-month-day picker. The
 * positive button is enabled only while the description is non-empty, checked once the dialog is
 * shown and again on each text change. Months are 1-based in the getters and in DateTimeUtilities,
 * and are converted to and from DatePicker's 0-based months.
 */
package com.briravex.contacteventsnotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.ThemeUtilities;

public class ContactDateEditionDialog extends AlertDialog implements TextWatcher {
	private EditText iTextEditView;
	private DatePicker iDatePicker;
	
	public ContactDateEditionDialog (Context context, String text, long date) {
		// Before Lollipop the stock Holo light dialog theme is used with a transparent window
		// background; from Lollipop on, the app theme gets a dark gray or white background
		// matching the active theme.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		else
			getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
		init(text, date);
	}
	
	public void init (String text, long date) {
		View item = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_date_edition_dialog, null);
		iTextEditView = item.findViewById(R.id.description);
		iTextEditView.setText((text == null) ? "" : text);
		iTextEditView.addTextChangedListener(this);

		// A date of 0 means no date is set, so the picker starts at today. Parts are year, month,
		// day, and the month is reduced by 1 for DatePicker.
		int parts[] = DateTimeUtilities.getDateParts((date == 0) ? System.currentTimeMillis() : date);
		iDatePicker = item.findViewById(R.id.date);
		iDatePicker.setCalendarViewShown(false);
		iDatePicker.init(parts[0], parts[1] - 1, parts[2], null);
		
		setView(item);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Buttons exist only after the dialog is shown, which is why show() applies the same check
		// for the initial state.
		getButton(BUTTON_POSITIVE).setEnabled(! iTextEditView.getText().toString().isEmpty());
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void show() {
		super.show();
		getButton(BUTTON_POSITIVE).setEnabled(! iTextEditView.getText().toString().isEmpty());
	}

	public String getText() {
		return iTextEditView.getText().toString();
	}

	public int getDay() {
		return iDatePicker.getDayOfMonth();
	}
	public int getMonth() {
		return iDatePicker.getMonth() + 1;
	}
	public int getYear() {
		return iDatePicker.getYear();
	}

	/**
	 * The picker's 0-based month is raised by 1 before the parts are turned back into a date
	 * value.
	 */
	public long getDate() {
		return DateTimeUtilities.getDateFromParts(iDatePicker.getYear(), iDatePicker.getMonth() + 1, iDatePicker.getDayOfMonth());
	}

	public void setInputType(int inputType) {
		iTextEditView.setInputType(inputType);
	}
}
