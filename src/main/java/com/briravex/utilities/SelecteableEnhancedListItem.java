/*
 * Abstract list item that adds selection and text filtering to EnhancedListItem. A long click
 * selects the item, and while the adapter is in selecting mode a plain click toggles it. Every
 * selection change makes the activity recreate its options menu. Subclasses supply the filter text
 * and the strings matched against it.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.briravex.contacteventsnotifier.R;

public abstract class SelecteableEnhancedListItem extends EnhancedListItem implements View.OnLongClickListener, View.OnClickListener{
	private final Activity iActivity;
	
	public SelecteableEnhancedListItem(Activity activity, EnhancedArrayAdapter adapter){
		super(adapter);
		iActivity = activity;
	}

	protected Activity getActivity(){
		return iActivity;
	}
	
	@Override
	public void initializeView(Context context, View view, int position) {
		view.setBackgroundResource(isSelected() ? R.drawable.grid_selector_gray : R.drawable.grid_selector);
		view.setOnClickListener(this);
		// The long-click listener is removed while selecting, so only plain clicks toggle items in
		// that mode.
		view.setOnLongClickListener(getAdapter().isSelecting() ? null : this);
	}

	/**
	 * Returns true when the click changed the selection, false when neither condition applied.
	 */
	public boolean onClick(){
		if (isSelected()){
			setSelected(false);
			return true;
		}else if (getAdapter().isSelecting()){
			setSelected(true);
			return true;
		}
		return false;
	}

	public boolean onLongClick(){
		setSelected(true);
		return true;
	}
	
	@Override
	public boolean isVisible(){
		if (super.isVisible()){
			String filter = getFilter();
			if ((filter == null) || (filter.length() == 0)) return true;
			// A case-sensitive substring match on any value: filter "an" matches "Hannah" but not
			// "Anna".
			for (String value : getCompareableValues()) if (value.contains(filter)) return true;
		}
		return false;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Recreates the options menu after every selection change, including deselection.
		getActivity().invalidateOptionsMenu();
	}

	protected abstract String getFilter();
	protected abstract String[] getCompareableValues();

}
