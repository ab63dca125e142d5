/*
 * Backs a list view with items that decide their own visibility, selection and layout, and builds
 * fast-scroll sections from items that use the index layout. One lock guards three lists: all
 * items, the visible subset the adapter reports, and the selected visible items. Section start
 * positions are stored alongside them in visible coordinates. add, addAll and remove update these
 * step by step and call the base notify, while the overridden notifyDataSetChanged rebuilds them
 * from the full list. setNotifyOnChange(false) holds back notifications until the next explicit
 * notifyDataSetChanged, which switches them on again.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> implements SectionIndexer {
	/**
	 * A fast-scroll section whose title is padded with two spaces on each side for display. index
	 * is the visible position where the section starts, and remove shifts it.
	 */
	private class SectionData {
		public final String title;
		public int index;
		
		public SectionData(String title, int index) {
			this.title = String.format("  %s  ", title);
			this.index = index;
		}
		
	    public String toString() { return(this.title); }
	};
	
	public interface OnSelectionChanged {
		public abstract void onSelectionChanged(EnhancedArrayAdapter adapter, boolean selecting);
	};
	
	private final Object iLockObject = new Object();
	
	private final List<EnhancedListItem> iAllItems = new ArrayList<EnhancedListItem>();
	private final List<EnhancedListItem> iVisibleItems = new ArrayList<EnhancedListItem>();
	private final List<EnhancedListItem> iSelectedItems = new ArrayList<EnhancedListItem>(); 
	private boolean iNotifyOnChange = true;
	
	private final List<SectionData> iSectionsData = new ArrayList<SectionData>();
	private boolean iShowSections = true;
	
	private OnSelectionChanged iOnSelectionChanged = null;
	
	private final int iLayoutViews[];
	private final int iIndexLayout;
	
	public EnhancedArrayAdapter(Context context, int layoutViews[], int indexLayout) {
		// The base adapter gets an empty list; count, items and positions all come from the
		// overrides below.
		super(context, 0, new ArrayList<EnhancedListItem>());
		this.iLayoutViews = layoutViews;
		this.iIndexLayout = indexLayout;
	}
	
	public EnhancedArrayAdapter(Context context, int layoutViews[]) {
		this(context, layoutViews, 0);
	}
	
	public EnhancedArrayAdapter(Context context, int indexLayout) {
		this(context, null, indexLayout);
	}
	
	public EnhancedArrayAdapter(Context context) {
		this(context, null, 0);
	}
	
	/**
	 * Both getters return the live internal lists, not copies.
	 */
	public List<EnhancedListItem> getAllItems() { return(this.iAllItems); }
	public List<EnhancedListItem> getItems() { return(this.iVisibleItems); }
	
	public List<EnhancedListItem> getItems(int layout, boolean onlyVisibleItems) {
		synchronized (this.iLockObject) {
			List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
			for (EnhancedListItem item : (onlyVisibleItems ? getItems() : getAllItems())) {
				if (item.getLayout() == layout) result.add(item);
			}
			return(result);
		}
	}
	
	public int getCount() { return(this.iVisibleItems.size()); }
	public EnhancedListItem getItem(int position) { return(this.iVisibleItems.get(position)); }
	public int getPosition(EnhancedListItem item) { return(this.iVisibleItems.indexOf(item)); }
	public int indexOf(EnhancedListItem item) { return(getItems().indexOf(item)); }
	
	@Override
	public boolean isEnabled(int position) {
		EnhancedListItem item = getItem(position);
		return(item.isEnabled());
	}
	
	public void add(EnhancedListItem item) {
		synchronized (this.iLockObject) {
			this.iAllItems.add(item);
			if (item.isVisible()) {
				int index = this.iVisibleItems.size();
				this.iVisibleItems.add(item);
				// Sections exist only when the first visible item is an index item. One at index 0
				// starts them, and later index items are added only if sections already exist.
				if ((item.getLayout() == this.iIndexLayout) && ((index == 0) || (! this.iSectionsData.isEmpty()))) this.iSectionsData.add(new SectionData(item.toString(), index));
				// Selection is tracked only for visible items.
				if (item.isSelected()) this.iSelectedItems.add(item);
			}
		}
		if (this.iNotifyOnChange) super.notifyDataSetChanged();
	}

	public void addAll(List<? extends EnhancedListItem> items) {
		synchronized (this.iLockObject) {
			this.iAllItems.addAll(items);
			// empty means no more sections may be added. It starts true when visible items already
			// exist without any section, and becomes true when the first visible item is not an
			// index item. For example, [A header, a1, B header, b1] gives sections A at 0 and B at
			// 2, while [a1, A header] gives none.
			boolean empty = this.iSectionsData.isEmpty() && (!this.iVisibleItems.isEmpty());
			for (int i=0, count=items.size();i < count;i++) {
				EnhancedListItem item = items.get(i);
				if (item.isVisible()) {
					int index = this.iVisibleItems.size();
					this.iVisibleItems.add(item);
					if ((empty) || (item.getLayout() != this.iIndexLayout)) {
						if (index == 0) empty = true;
					} else this.iSectionsData.add(new SectionData(item.toString(), index));
					if (item.isSelected()) this.iSelectedItems.add(item);
				}
			}
		}
		if (this.iNotifyOnChange) super.notifyDataSetChanged();
	}
	
	@Override
	public void addAll(EnhancedListItem... items) {
		synchronized (this.iLockObject) {
			Collections.addAll(this.iAllItems, items);
			boolean empty = this.iSectionsData.isEmpty() && (!this.iVisibleItems.isEmpty());
			for (EnhancedListItem item : items) {
				if (item.isVisible()) {
					int index = this.iVisibleItems.size();
					this.iVisibleItems.add(item);
					if ((empty) || (item.getLayout() != this.iIndexLayout)) {
						if (index == 0) empty = true;
					} else this.iSectionsData.add(new SectionData(item.toString(), index));
					if (item.isSelected()) this.iSelectedItems.add(item);
				}
			}
		}
		if (this.iNotifyOnChange) super.notifyDataSetChanged();
	}

	@Override
	public void insert(EnhancedListItem item, int index) {
		// Positional insertion is refused; order comes from the add calls or from sort.
		throw new RuntimeException("Unsupported function");
	}

	public void remove(EnhancedListItem item) {
		synchronized (this.iLockObject) {
			this.iAllItems.remove(item);
			
			int index = this.iVisibleItems.indexOf(item);
			if (index >= 0) {
				// Sections after the removed position shift back by one. The walk stops at the
				// first section at or before it and drops that section if it starts exactly there.
				// With sections at 0 and 3, removing position 3 drops the second section, while
				// removing position 2 moves it to 2.
				for (int i=this.iSectionsData.size() - 1;i >= 0;i--) {
					SectionData data = this.iSectionsData.get(i);
					if (data.index > index) data.index--;
					else {
						if (data.index == index) this.iSectionsData.remove(i);
						break;
					}
					
				}
				this.iVisibleItems.remove(index);
				this.iSelectedItems.remove(item);
			}		
		}
		if (this.iNotifyOnChange) super.notifyDataSetChanged();
	}

	public void clear() {
		synchronized (this.iLockObject) {
			this.iAllItems.clear();
			this.iVisibleItems.clear();
			this.iSelectedItems.clear();
			this.iSectionsData.clear();
		}
		if (this.iNotifyOnChange) super.notifyDataSetChanged();
	}
	
	/**
	 * While notifications are off nothing is rebuilt, so sections keep positions from the old
	 * order until notifyDataSetChanged runs.
	 */
	public void sort(Comparator<? super EnhancedListItem> comparator) {
		synchronized (this.iLockObject) {
			Collections.sort(this.iAllItems, comparator);
			Collections.sort(this.iVisibleItems, comparator);
		}
		// The section starts are rebuilt from the sorted items.
		if (this.iNotifyOnChange) notifyDataSetChanged();
	}
	
	public void reload(List<? extends EnhancedListItem> items) {
		clear();
		if (items != null) addAll(items);
	}
	
	@Override
	public void notifyDataSetChanged() {
		synchronized (this.iLockObject) {
			this.iVisibleItems.clear();
			this.iSectionsData.clear();
			this.iSelectedItems.clear();

			boolean empty = false;
			List<EnhancedListItem> all = getAllItems();
			for (int i=0, count=all.size();i < count;i++) {
				EnhancedListItem item = all.get(i);
				// isChanged is called on every item before its visibility and selection are read;
				// its result is not used here.
				item.isChanged();
				if (item.isVisible()) {
					int index = this.iVisibleItems.size();
					this.iVisibleItems.add(item);
					if ((empty) || (item.getLayout() != this.iIndexLayout)) {
						if (index == 0) empty = true;
					} else this.iSectionsData.add(new SectionData(item.toString(), index));
					if (item.isSelected()) this.iSelectedItems.add(item);
				}
			}
		}
		super.notifyDataSetChanged();
		this.iNotifyOnChange = true;
	}
	
	public void setNotifyOnChange(boolean notifyOnChange) {
		this.iNotifyOnChange = notifyOnChange;
	}

	/**
	 * Rebuilds only while notifications are on; with them off, visibility changes wait for an
	 * explicit notifyDataSetChanged.
	 */
	public void onDataSetChanged() {
		if (this.iNotifyOnChange) notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() { return(this.iLayoutViews == null ? ((this.iIndexLayout == 0) ? 1 : 2) : this.iLayoutViews.length); }
	
	@Override
	public int getItemViewType(int position) {
		if (this.iLayoutViews != null) {
			int layout = getItem(position).getLayout();
			for (int i=0;i < this.iLayoutViews.length;i++) {
				if (this.iLayoutViews[i] == layout) return(i);
			}
		} else if ((this.iIndexLayout != 0) && (getItem(position).getLayout() == this.iIndexLayout)) return(1);
		return(0);
	}
	
	@Override
	public long getItemId(int position) { return(position); }
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
	    // A list view hands back recycled views only of the same view type, so a new view is
	    // inflated from the item's layout only when none is passed in.
	    if (view == null) view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(item.getLayout(), null);
	    item.initializeView(getContext(), view, position);
	    return(view);
	}
	
	public void setOnSelectionChangedListener(OnSelectionChanged listener) {
		this.iOnSelectionChanged = listener;
	}
	
	public List<EnhancedListItem> getSelection() {
		synchronized (this.iLockObject) {
			List<EnhancedListItem> result = new ArrayList<EnhancedListItem>();
			for (EnhancedListItem item : getItems()) {
				if (item.isSelected()) result.add(item);
			}
			return(result);
		}
	}
	
	public void cancelSelection() {
		boolean saved;
		synchronized (this.iLockObject) {
			// Notifications are switched off while visible items are deselected and restored
			// afterwards, so at most one base notify is issued at the end.
			saved = this.iNotifyOnChange;
			this.iNotifyOnChange = false;
			for (EnhancedListItem item : getItems()) {
				item.setSelected(false);
			}
			this.iSelectedItems.clear();
			this.iNotifyOnChange = saved;
		}
		if (saved) super.notifyDataSetChanged();
	}
	
	public void OnSelectionChanged(EnhancedListItem item, boolean selected) {
		synchronized (this.iLockObject) {
			if ((selected) && (! this.iSelectedItems.contains(item))) this.iSelectedItems.add(item);
			else if (! selected) this.iSelectedItems.remove(item);
		}
		// The listener is told whether any item is still selected.
		if (this.iOnSelectionChanged != null) this.iOnSelectionChanged.onSelectionChanged(this, ! this.iSelectedItems.isEmpty());
		if (this.iNotifyOnChange) super.notifyDataSetChanged();
	}


	public boolean isSelecting() {
		synchronized (this.iLockObject) {
			return (! this.iSelectedItems.isEmpty());
		}
	}
	
	@Override
	public Object[] getSections() {
		synchronized (this.iLockObject) {
			// While sections are hidden an empty array is returned, but the section list itself is
			// kept.
			return(this.iShowSections ? this.iSectionsData.toArray(new SectionData[this.iSectionsData.size()]) : new String[0]);
		}
	}

	@Override
	public int getPositionForSection(int section) {
		synchronized (this.iLockObject) {
			return(this.iSectionsData.get(section).index);
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		synchronized (this.iLockObject) {
			for (int i=0, count=this.iSectionsData.size();i < count;i++) {
				// Returns the section before the first one that starts after the position. With
				// sections at 0 and 3, position 2 gives 0 and position 4 gives 1; with no sections
				// the result is -1.
				if (position < this.iSectionsData.get(i).index) return(Math.max(0, i-1));
			}
			return(this.iSectionsData.size() - 1);
		}
	}
	
	public void setShowSections(boolean show) {
		synchronized (this.iLockObject) {
			if (this.iShowSections != show) {
				this.iShowSections = show;
				if (this.iNotifyOnChange) super.notifyDataSetChanged();
			}
		}
	}
}
