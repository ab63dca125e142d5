/*
 * Shows an alert dialog with one, two or three text fields, each with an optional label, and keeps
 * the positive button disabled while any field that must not be empty is blank. Each public
 * constructor themes the window through the private constructor. It then calls init, which fills
 * the first slots of a fixed three-slot layout and hides the rest. The dialog listens to its own
 * mandatory fields, so every edit rechecks the button. show runs the first check and opens the
 * keyboard, and dismiss closes the keyboard again.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThemeUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	private EditText[] iTextEditViews;
	/**
	 * One flag per field, in slot order; false means the field must have text for the positive
	 * button to be enabled.
	 */
	private Boolean[] iAcceptEmptyValues;
	
	/**
	 * Below Lollipop it uses the Holo light dialog theme with a transparent window background;
	 * otherwise it uses the app dialog theme on dark grey or white, depending on whether the dark
	 * theme is active.
	 */
	private MultiEditTextDialog(Context context) {
		super(context, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		else getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
	}
	
	public MultiEditTextDialog(Context context, String text, boolean acceptEmpty, String label) {
		this(context);
		init(new String[] { text }, new Boolean[] { acceptEmpty }, new String[] { label });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String text, boolean acceptEmpty, int label) {
		// A label resource id of 0 becomes null, which init treats as no label.
		this(context, text, acceptEmpty, (label == 0) ? null : context.getString(label));
	}
	
	public MultiEditTextDialog(Context context, String text, boolean acceptEmpty) {
		this(context, text, acceptEmpty, (String) null);
	}
	
	public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmpty1, boolean acceptEmpty2, String label1, String label2) {
		this(context);
		init(new String[] { text1, text2 }, new Boolean[] { acceptEmpty1, acceptEmpty2 }, new String[] { label1, label2 });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String text1, String text2, boolean acceptEmpty1, boolean acceptEmpty2, int label1, int label2) {
		this(context, text1, text2, acceptEmpty1, acceptEmpty2, (label1 == 0) ? null : context.getString(label1), (label2 == 0) ? null : context.getString(label2));
	}
	
	public MultiEditTextDialog(Context context, String text1, String text2, String text3,
			boolean acceptEmpty1, boolean acceptEmpty2, boolean acceptEmpty3, String label1, String label2, String label3) {
		this(context);
		init(new String[] { text1, text2, text3 }, new Boolean[] { acceptEmpty1, acceptEmpty2, acceptEmpty3 }, new String[] { label1, label2, label3 });		
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String text1, String text2, String text3,
			boolean acceptEmpty1, boolean acceptEmpty2, boolean acceptEmpty3, int label1, int label2, int label3) {
		this(context, text1, text2, text3, acceptEmpty1, acceptEmpty2, acceptEmpty3, (label1 == 0) ? null : context.getString(label1),
				(label2 == 0) ? null : context.getString(label2), (label3 == 0) ? null : context.getString(label3));
	}
	
	/**
	 * The three arrays are read by the same index and must be at least as long as texts, which may
	 * hold at most three entries because the layout has only three slots. With two texts, the
	 * first two slots are filled and the third field and label are hidden.
	 */
	public void init(String[] texts, Boolean[] acceptEmptyValues, String[] labels) {
		int[] textEditIds = new int[] { R.id.name_1, R.id.name_2, R.id.name_3 };
		int[] textLabelIds = new int[] { R.id.label_1, R.id.label_2, R.id.label_3 };
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = layoutInflater.inflate(R.layout.multi_edit_text_dialog, null);
	    iTextEditViews = new EditText[texts.length];
	    iAcceptEmptyValues = new Boolean[texts.length];
	    for (int i=0;i<texts.length;i++) {
	    	((TextView) view.findViewById(textLabelIds[i])).setText(labels[i]);
	    	// A null or empty label hides its view.
	    	view.findViewById(textLabelIds[i]).setVisibility((labels[i] == null) || (labels[i].length() == 0) ? View.GONE : View.VISIBLE);
	    	iTextEditViews[i] = (EditText) view.findViewById(textEditIds[i]);
	    	iTextEditViews[i].setText(texts[i]);
	    	// The listener is added after setText, so filling in the starting value does not run
	    	// the button check before the dialog has been shown.
	    	if (!acceptEmptyValues[i]) iTextEditViews[i].addTextChangedListener(this);
	    	iAcceptEmptyValues[i] = acceptEmptyValues[i];
	    }
	    for (int i=texts.length;i<3;i++) {
	    	view.findViewById(textEditIds[i]).setVisibility(View.GONE);
	    	view.findViewById(textLabelIds[i]).setVisibility(View.GONE);
	    }
	    setView(view);
	}
	
	public String getText(int which) {
		// A position at or past the field count returns null; a negative one throws.
		return (which < iTextEditViews.length) ? iTextEditViews[which].getText().toString() : null;
	}

	public void setInputType(int which, int type) {
		iTextEditViews[which].setInputType(type);
	}

	public void setInputType(int type) { setInputType(0, type); }
	
	public String getText() { return getText(0); }
	
	/**
	 * The button is disabled at the first mandatory field found empty and enabled only when no
	 * mandatory field is empty. With flags {false, true} and the first field empty, the button is
	 * disabled whatever the second field holds.
	 */
	private void setAcceptButtonState() {
		for (int i=0;i<iTextEditViews.length;i++) {
			if (!iAcceptEmptyValues[i] && (iTextEditViews[i].length() == 0)) {
				getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				return;
			}
		}
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { setAcceptButtonState(); }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
    public void show() {
		// The button check comes after super.show because the dialog's buttons are only available
		// once it has been shown.
		super.show();
		setAcceptButtonState();
		iTextEditViews[0].requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
	
	@Override
	public void dismiss() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		super.dismiss();
	}
}
