/*
 * A themed alert dialog listing labelled values with check boxes (multi-select) or radio buttons
 * (single-select) and returning the checked values. Every constructor ends in one init call, which
 * fills a ListViewAdapter with one ListViewItem per value, pre-checked when that value is among
 * the selected ones. Row clicks and button toggles change the items' checked flags. After each
 * change, onSelectionChange enables the positive button only when something is checked or an empty
 * selection is allowed. getSelection and getSelected read the result back from the adapter.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.ThemeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
	/**
	 * One row's label, its returned value and its checked flag; the flag holds the row's state,
	 * and the views only mirror it when bound.
	 */
	private class ListViewItem {
		private final String iDescription, iValue;
		private boolean iChecked;

		ListViewItem(String description, String value, boolean checked) {
			iDescription = description;
			iValue = value;
			iChecked = checked;
		}

		public String getDescription() {
			return(iDescription);
		}

		public String getValue() {
			return(iValue);
		}

		public boolean isChecked() {
			return(iChecked);
		}
		
		public void setChecked(boolean checked) {
			iChecked = checked;
		}
		
		public void swapChecked() {
			iChecked = !iChecked;
		}
	}

	/**
	 * Builds rows from one shared layout, showing either the check box or the radio button, and
	 * handles both row clicks and direct button toggles.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final boolean iMultiSelect;

		ListViewAdapter(Context context, boolean multiSelection) {
			// Resource id 0 is passed because getView inflates its own layout instead of relying
			// on the adapter's default.
			super(context, 0, new ArrayList<ListViewItem>());
			iMultiSelect = multiSelection;
		}

		private View getMultiSelectView(int position, View convertView, ViewGroup parent) {
			ListViewItem item = getItem(position);
			if (convertView == null) convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) convertView.findViewById(R.id.description)).setText(item.getDescription());
			convertView.findViewById(R.id.radio).setVisibility(View.GONE);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check);
			checkBox.setVisibility(View.VISIBLE);
			// The listener is removed before setChecked so that rebinding a recycled row does not
			// fire onCheckedChanged and overwrite an item with another row's state; it is
			// reattached afterwards for user taps.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(item.isChecked());
			checkBox.setOnCheckedChangeListener(this);
			// The position tags on the button and the row tell the shared listeners which item was
			// touched.
			checkBox.setTag(position);
			convertView.setTag(position);
			convertView.setOnClickListener(this);
			return(convertView);
		}

		private View getSingleSelectView(int position, View convertView, ViewGroup parent) {
			ListViewItem item = getItem(position);
			if (convertView == null) convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
			((TextView) convertView.findViewById(R.id.description)).setText(item.getDescription());
			convertView.findViewById(R.id.check).setVisibility(View.GONE);
			RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio);
			radioButton.setVisibility(View.VISIBLE);
			radioButton.setOnCheckedChangeListener(null);
			radioButton.setChecked(item.isChecked());
			radioButton.setOnCheckedChangeListener(this);
			radioButton.setTag(position);
			convertView.setTag(position);
			convertView.setOnClickListener(this);
			return(convertView);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return(iMultiSelect ? getMultiSelectView(position, convertView, parent) : getSingleSelectView(position, convertView, parent));
		}

		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// In single mode, a radio that becomes checked goes through onClick so the previous
			// choice is cleared. Every other change just copies the new state into the item and
			// refreshes the button.
			if ((!iMultiSelect) && (isChecked)) {
				onClick(button);
			} else {
				getItem((Integer) button.getTag()).setChecked(isChecked);
				onSelectionChange();
			}
		}

		public void onClick(View view) {
			ListViewItem item = getItem((Integer) view.getTag());
			// Multi-select toggles the tapped item. In single mode, tapping the already checked
			// item does nothing, so the choice cannot be cleared. Otherwise the first checked item
			// is unchecked and the tapped one checked: with A checked and B tapped, A ends
			// unchecked and B checked.
			if ((iMultiSelect) || (item.isChecked())) {
				if (iMultiSelect) {
					item.swapChecked();
					onSelectionChange();
					// notifyDataSetChanged rebinds the rows so their buttons show the new item
					// flags.
					notifyDataSetChanged();
				}
			} else {
				for (int i = 0; i < getCount(); i++) {
					ListViewItem otherItem = getItem(i);
					if (otherItem.isChecked()) {
						otherItem.swapChecked();
						break;
					}
				}
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}

		/**
		 * Values come back in list order, not in the order they were checked.
		 */
		public List<String> getSelection() {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < getCount(); i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) list.add(item.getValue());
			}
			return(list);
		}
		
		/**
		 * True as soon as any item is checked; this drives the positive button state.
		 */
		public boolean checkExists() {
			for (int i = 0; i < getCount(); i++) if (getItem(i).isChecked()) return(true);
			return(false);
		}
	}

	private ListViewAdapter iAdapter;
	private boolean iAcceptEmptySelection;
	
	private ListSelectionDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
        }
	}

	public ListSelectionDialog(Context context, String title, List<String> entries, List<String> values, List<String> selectedValues, boolean acceptEmptySelection) {
		this(context);
		init(title, entries, values, true, acceptEmptySelection, selectedValues);
	}
	
	public ListSelectionDialog(Context context, String title, List<String> entries, List<String> values, List<String> selectedValues) {
		this(context, title, entries, values, selectedValues, false);
	}
	
	/**
	 * Single-select form: a null selectedValue starts with nothing checked, and empty selection is
	 * not accepted.
	 */
	public ListSelectionDialog(Context context, String title, List<String> entries, List<String> values, String selectedValue) {
		this(context);
		init(title, entries, values, false, false, selectedValue == null ? null : Arrays.asList(new String [] { selectedValue }));
	}
	
	/**
	 * Array forms wrap the arrays with Arrays.asList and delegate, keeping a null selectedValues
	 * as null.
	 */
	public ListSelectionDialog(Context context, String title, String[] entries, String[] values, String[] selectedValues, boolean acceptEmptySelection) {
		this(context, title, Arrays.asList(entries), Arrays.asList(values), selectedValues == null ? null : Arrays.asList(selectedValues), acceptEmptySelection);
	}
	
	public ListSelectionDialog(Context context, String title, String[] entries, String[] values, String[] selectedValues) {
		this(context, title, entries, values, selectedValues, false);
	}
	
	public ListSelectionDialog(Context context, String title, String[] entries, String[] values, String selectedValue) {
		this(context, title, Arrays.asList(entries), Arrays.asList(values), selectedValue);
	}
	
	private void init(String title, List<String> entries, List<String> values, boolean multiSelect, boolean acceptEmptySelection, List<String> selectedValues) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
		setTitle(title);
		iAcceptEmptySelection = acceptEmptySelection;
		iAdapter = new ListViewAdapter(getContext(), multiSelect);
		// The loop runs over values, so entries must have at least as many elements. An item is
		// pre-checked when selectedValues contains its value by equals.
		for (int i = 0; i < values.size(); i++) iAdapter.add(new ListViewItem(entries.get(i), values.get(i), (selectedValues != null) && (selectedValues.contains(values.get(i)))));
		((ListView) view.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(view);
	}

	private void onSelectionChange() {
		// Called by the adapter after every change; getButton only returns the button once the
		// dialog has been shown.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAcceptEmptySelection || iAdapter.checkExists());
	}

	public List<String> getSelection() {
		return(iAdapter.getSelection());
	}

	public String getSelected() {
		List<String> selection = getSelection();
		// With nothing checked, this falls back to the first item's value: values "a" and "b" with
		// none checked give "a".
		return(selection.isEmpty() ? iAdapter.getItem(0).getValue() : selection.get(0));
	}
}
