/*
 * Backs a Spinner with strings keyed by integer ids in a SparseArray, whose ascending key order
 * defines each position. Constructors copy the input, addItem inserts and tells registered
 * observers, and both views inflate a fresh text row with the title shortened to a length limit.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.contacteventsnotifier.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	/**
	 * Returned by both getItemIndex overloads when nothing matches.
	 */
	public static final int NO_ITEM = -1;

	/**
	 * Limits passed to StringUtilities.reduce for the closed and drop-down titles.
	 */
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	private Context iContext;
	private SparseArray<String> iItems;
	private List<DataSetObserver> iObservers;

	EnhancedSpinnerAdapter (Context context) {
		iContext = context;
		iItems = new SparseArray<String>();
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public EnhancedSpinnerAdapter (Context context, SparseArray<String> items) {
		iContext = context;
		// Entries are copied one by one, so the adapter keeps its own SparseArray.
		iItems = new SparseArray<String>();
		if (items != null) {
			for (int i=0; i<items.size(); i++)
				iItems.put(items.keyAt(i), items.valueAt(i));
		}
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public EnhancedSpinnerAdapter (Context context, List<String> items) {
		this(context);
		if (items != null) {
			for (int i=0; i<items.size(); i++)
				iItems.put(i, items.get(i));
		}
	}

	public EnhancedSpinnerAdapter (Context context, String[] items) {
		this(context);
		if (items != null) {
			for (int i=0; i<items.length; i++)
				iItems.put(i, items[i]);
		}
	}

	public int addItem (int id, String value) {
		// put replaces the value of an existing id without growing; the returned size minus one is
		// the last position in key order, so adding id 5 to keys 0 and 1 returns 2.
		iItems.put(id, value);
		notifyDataSetChanged();
		return iItems.size()-1;
	}
	
	public void addItem (String value) {
		// The current size becomes the new id: keys 0, 1 and 2 give id 3, but keys 0 and 5 give id
		// 2.
		addItem(iItems.size(), value);
	}
	
	@Override
	public int getCount() {
		return iItems.size();
	}

	@Override
	public Object getItem(int index) {
		// Looks up by position in key order, not by id.
		return iItems.valueAt(index);
	}
	
	@Override
	public long getItemId(int index) {
		return iItems.keyAt(index);
	}
	
	public int getItemIndex (long id){
		int result = NO_ITEM;
		// Linear scan that returns the position, not the id.
		for (int i=0; i<iItems.size(); i++) {
			if (iItems.keyAt(i) == id) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	public int getItemIndex (String value){
		int result = NO_ITEM;
		for (int i=0; i<iItems.size(); i++) {
			if (iItems.valueAt(i).equals(value)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated on every call.
		LayoutInflater inflater = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		((TextView)view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String)getItem(position), MAX_SHORT_TITLE_LENGTH));
		return view;
	}
	
	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			// Null and already registered observers are ignored.
			if ((observer != null) && (! iObservers.contains(observer))) iObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}

	public void notifyDataSetChanged() {
		synchronized (iObservers) {
	        // Observers are called synchronously while the list lock is held.
	        for(DataSetObserver observer : iObservers) observer.onChanged();
	    }
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The drop-down row uses the app's own layout and the longer title limit.
		View view = inflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView)view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String)getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
		return view;
	}

	/**
	 * Must stay below getViewTypeCount (1), so every row has type 0.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from the SparseArray keys and can change as items are added, so they are not
		// declared stable.
		return false;
	}

	/**
	 * Ids in key order, matching positions.
	 */
	public List<Integer> getIdentifiers (){
		List<Integer> result = new ArrayList<Integer>();
		for (int i=0; i<iItems.size(); i++) result.add(iItems.keyAt(i));
		return result;
	}

	public List<String> getValues (){
		List<String> result = new ArrayList<String>();
		for (int i=0; i<iItems.size(); i++) result.add(iItems.valueAt(i));
		return result;
	}
}
