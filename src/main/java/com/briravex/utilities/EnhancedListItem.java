/*
 * Base for rows held by an EnhancedArrayAdapter: subclasses supply a layout and may fill its view,
 * while visibility and selection flags report real changes back to the adapter.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

public abstract class EnhancedListItem {
	private boolean iVisible = true, iSelected = false;
	private final EnhancedArrayAdapter iAdapter;
	
	protected Context getContext (){
		return iAdapter.getContext();
	}
	
	protected EnhancedArrayAdapter getAdapter (){
		return iAdapter;
	}
	
	protected EnhancedListItem (EnhancedArrayAdapter adapter){
		iAdapter = adapter;
	}
	
	public abstract int getLayout ();

	public void initializeView (Context context, View view, int position) {}

	public boolean isVisible () {
		return iVisible;
	}
	
	public void setVisible (boolean visible) {
		// Only an actual change reaches the adapter, so repeating the same value causes no
		// refresh.
		if (iVisible != visible) {
			iVisible = visible;
			getAdapter().onDataSetChanged();
		}
	}
	
	public boolean isSelected (){
		return iSelected;
	}
	
	public void setSelected (boolean selected) {
		if (iSelected != selected) {
			iSelected = selected;
			getAdapter().OnSelectionChanged(this, selected);
		}
	}
	
	public boolean isEnabled () {
		return true;
	}
	
	public void isChanged () {}
}
