/*
 * Shows a dialog for choosing an account from Main's registration list and typing a key, with the
 * positive button enabled only while the key is non-empty. A positive listener must be set through
 * setButton before show, since show looks up that button. Clicking it calls that listener without
 * the usual automatic dismiss, so the dialog stays open until the listener or the button's absence
 * closes it.
 */
package com.briravex.contacteventsnotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThemeUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, OnItemSelectedListener, OnClickListener {
	private Spinner iSpinner;
	private EditText iEditText;
	private String[] iAccounts;
	private DialogInterface.OnClickListener iButtonPositiveListener = null;

	public RegistrationDialog(Context pContext) {
		// Below API 21 the Holo light dialog theme is used with a transparent background;
		// otherwise the background follows the app's dark or light theme.
		super(pContext, (Build.VERSION.SDK_INT < 21) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < 21) getWindow().setBackgroundDrawable(new ColorDrawable(0));
        else getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(pContext) ? Color.DKGRAY : Color.WHITE));
		init();
		LogUtilities.show(this, "Class created");
	}

	public void init() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
		// The array is kept so getAccount can map the spinner position back to an account.
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) view.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(view);
	}
	
	/**
	 * Returns null when no accounts are available; otherwise the account at the spinner's selected
	 * position.
	 */
	public String getAccount() { return (iAccounts.length > 0) ? iAccounts[iSpinner.getSelectedItemPosition()] : null; }

	public String getKey() { return iEditText.getText().toString(); }

	@Override
	public void show() {
		super.show();
		// Buttons exist only after super.show(), and replacing their click listener skips
		// AlertDialog's automatic dismiss.
		getButton(BUTTON_POSITIVE).setOnClickListener(this);
		// Sets the initial enabled state before the user types anything.
		onIntroducedDataChanged();
		iEditText.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public void dismiss() {
		// The catch and finally clauses make sure the dialog is dismissed, without an error, even
		// if hiding the keyboard throws, e.g. when nothing has focus.
		try { ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); }
		catch (Exception e) { LogUtilities.show(this, e); }
		finally { super.dismiss(); }
	}

	public void setButton(int pWhich, String pText, DialogInterface.OnClickListener pListener) {
		// Remembered so the replaced click handler can still reach the caller's positive listener.
		if (pWhich == BUTTON_POSITIVE) iButtonPositiveListener = pListener;
		super.setButton(pWhich, pText, pListener);
	}

	@Override
	public void onClick(View pView) {
		// The dialog stays open unless the listener dismisses it; with no listener set, the click
		// just dismisses.
		if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, BUTTON_POSITIVE);
		else dismiss();
	}

	private void onIntroducedDataChanged() {
		// Only the key text decides the state, so a spinner change merely re-applies the same
		// check.
		boolean enabled = (iEditText.getText().toString().length() != 0);
		getButton(BUTTON_POSITIVE).setEnabled(enabled);
	}

	public void onTextChanged(CharSequence pSequence, int pStart, int pBefore, int pCount) { onIntroducedDataChanged(); }
	
	public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId) { onIntroducedDataChanged(); }
	
	public void beforeTextChanged(CharSequence pSequence, int pStart, int pCount, int pAfter) {}

	public void afterTextChanged(Editable pString) {}
    
    public void onNothingSelected(AdapterView<?> pParent) {}
}
