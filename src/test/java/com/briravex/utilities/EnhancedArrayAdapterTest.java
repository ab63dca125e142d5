package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.briravex.contacteventsnotifier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The fast-scroll sections and the row recycling of the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhancedArrayAdapterTest {
	private static final int INDEX = R.layout.contact_listitems_header, ROW = R.layout.contact_listitem_short;

	private static class Row extends EnhancedListItem {
		private final int iLayout;
		private final String iText;

		Row(EnhancedArrayAdapter adapter, int layout, String text) {
			super(adapter);
			iLayout = layout;
			iText = text;
		}

		@Override
		public int getLayout() { return iLayout; }

		@Override
		public String toString() { return iText; }
	}

	private static EnhancedArrayAdapter adapter(String... texts) {
		EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(RuntimeEnvironment.getApplication(), INDEX);
		for (String text : texts) adapter.add(new Row(adapter, (text.length() == 1) ? INDEX : ROW, text));
		return adapter;
	}

	@Test
	public void sortingMovesTheSectionsWithTheirIndexRows() {
		EnhancedArrayAdapter adapter = adapter("B", "B1", "B2", "A", "A1");
		adapter.sort(Comparator.comparing(Object::toString));
		assertEquals("[  A  ,   B  ]", Arrays.toString(adapter.getSections()));
		assertEquals(2, adapter.getPositionForSection(1));
		assertEquals(1, adapter.getSectionForPosition(3));
	}

	@Test
	public void indexRowsAreNotRecycledAsOtherRows() {
		EnhancedArrayAdapter adapter = adapter("A", "A1");
		assertEquals(2, adapter.getViewTypeCount());
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
	}
}
