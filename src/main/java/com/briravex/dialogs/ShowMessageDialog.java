/*
 * Shows a message with an optional icon and an optional check box, and reports whether the box was
 * ticked. The constructors that take a checked flag show the box, and the others hide it. An icon
 * id of 0 means no icon. The static show builds a titled message dialog with a single neutral
 * button.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThemeUtilities;

public class ShowMessageDialog extends AlertDialog {
	private CheckBox iCheckBox;
	
	private ShowMessageDialog(Context context) {
		super(context, (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		else getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
	}
	
	public ShowMessageDialog(Context context, String message, int icon, boolean checked) {
		this(context);
		// The check box is shown and starts in the given state.
		init(message, icon, true, checked);
		LogUtilities.show(this, "Class created");
	}
	
	public ShowMessageDialog(Context context, String message, int icon) {
		this(context);
		init(message, icon, false, false);
		LogUtilities.show(this, "Class created");
	}
	
	/**
	 * Icon 0 hides the icon view.
	 */
	public ShowMessageDialog(Context context, String message) { this(context, message, 0); }
	public ShowMessageDialog(Context context, String message, boolean checked) { this(context, message, 0, checked); }
	public ShowMessageDialog(Context context, String message, String checkText, boolean checked) {
		this(context, message, 0, checked);
		// The box text is set after the constructor chain has run, since the box is only looked up
		// in init.
		setCheckText(checkText);
	}
	
	public void init(String message, int icon, boolean checkBox, boolean checked) {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = layoutInflater.inflate(R.layout.show_message_dialog, null, false);
	    ((TextView) view.findViewById(R.id.description)).setText(message);
	    iCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
	    iCheckBox.setVisibility(checkBox ? View.VISIBLE : View.GONE);
	    iCheckBox.setChecked(checked);
	    if (icon != 0) ((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
	    // The image is set only for a non-zero id, and the view is hidden otherwise.
	    view.findViewById(R.id.icon).setVisibility((icon == 0) ? View.GONE : View.VISIBLE);
	    setView(view);
	}
	
	/**
	 * This is true only when the box is visible and ticked, so a dialog built without a check box
	 * always reports false.
	 */
	public boolean isCheckChecked() { return ((iCheckBox.getVisibility() == View.VISIBLE) && iCheckBox.isChecked()); }
	/**
	 * Gives the same result as isCheckChecked.
	 */
	public boolean isNotShowAnymoreChecked() { return isCheckChecked(); }
	
	public void setCheckText(String text) { iCheckBox.setText(text); }
	/**
	 * Takes a string resource id.
	 */
	public void setCheckText(int text) { iCheckBox.setText(text); }
	
	public static void show(Context context, String title, String message, String buttonText) {
		ShowMessageDialog dialog = new ShowMessageDialog(context, message);
		dialog.setTitle(title);
        // The neutral button has no listener, so tapping it only closes the dialog.
        dialog.setButton(BUTTON_NEUTRAL, buttonText, (DialogInterface.OnClickListener) null);
        dialog.show();
	}
}
