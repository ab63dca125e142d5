/*
 * A themed alert dialog built around one EditText from a layout. Its positive button is enabled
 * only while the field holds text, unless empty input was allowed. The private constructor picks
 * the theme and window background by API level and dark mode. The public constructors then call
 * init to build the view. The text listener and show keep the button state in step with the field.
 */
package com.briravex.dialogs;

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
import android.widget.EditText;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThemeUtilities;

public class EditTextDialog extends AlertDialog implements TextWatcher {
	private EditText iTextEditView;
	private boolean iAcceptEmpty;
	
	private EditTextDialog(Context context) {
		// Below Lollipop a Holo light theme with a transparent window is used. From Lollipop on,
		// the app dialog theme gets a solid background: dark grey in dark theme, white otherwise.
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
        }
	}
	
	public EditTextDialog(Context context, String text, boolean acceptEmpty) {
		this(context);
		// init has to run before show, because an AlertDialog only picks up the view given to
		// setView when it is first created.
		init(text, acceptEmpty);
		LogUtilities.show(this, "Class created");
	}
	
	public EditTextDialog(Context context, String title, String text, boolean acceptEmpty) {
		this(context, text, acceptEmpty);
		setTitle(title);
	}
	
	public void init(String text, boolean acceptEmpty) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_text_dialog, null);
		iTextEditView = (EditText) view.findViewById(R.id.name);
		// A null text starts the field empty, so getText later returns an empty string rather than
		// failing.
		iTextEditView.setText(text == null ? "" : text);
		// The listener is attached after setText, so the initial text triggers no change callback
		// while the buttons do not exist yet.
		iTextEditView.addTextChangedListener(this);
		iAcceptEmpty = acceptEmpty;
		setView(view);
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on each edit: the button is enabled when empty input is allowed or the field holds
		// at least one character. Typing "a" into an empty field with acceptEmpty false enables
		// it; deleting it disables it again.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAcceptEmpty || iTextEditView.getText().toString().length() > 0);
	}

	@Override
	public void show() {
		super.show();
		// The starting state is computed here because the buttons only exist once super.show has
		// created the dialog.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAcceptEmpty || iTextEditView.getText().toString().length() > 0);
	}

	public String getText() {
		return iTextEditView.getText().toString();
	}
	
	public void setInputType(int inputType) {
		iTextEditView.setInputType(inputType);
	}
}
