/*
 * Shows the contacts that have events, grouped under date headers, with a side drawer for choosing
 * which account's contacts to list. On resume, initialize runs a short chain of one-time startup
 * dialogs. It then registers a contacts observer, and both the observer's enable and its onChange
 * start a ContactsLoader. Only one loader runs at a time, guarded by iContactsLoaderTask. The
 * loader builds sorted contact rows and one drawer entry per account off the main thread, then
 * hands both lists to the two adapters. Contact rows read the drawer choice (iActiveAccount) and
 * the search text (iSearchText) in isVisible, so a notifyDataSetChanged call is enough to
 * refilter.
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cgollner.circledimageview.CircledImageView;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;
import com.briravex.utilities.SideBarEventsCapturer;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.ThemeUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements ProfilePhotosDownloader.OnProfilePhotoLoadedListener, View.OnClickListener, AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, ApplicationContactEditionActivity.ApplicationContactRemovedListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener, SideBarEventsCapturer.OnSideBarStateChangedListener {
	private static final int PREFERENCES_ACTIVITY = 101;
	private static final int EDIT_CONTACT_ACTIVITY = 102;
	
	private static final boolean REQUEST_FOR_SCHEDULE_EXACT_ALARMS_INSTEAD_OF_IGNORE_BATTERY_OPTIMIZATIONS = true;
	
	/**
	 * Preference key for the last chosen drawer entry. LeftPanelItem.onClick writes it in the form
	 * built by getStoreableAccount, and the first load reads it back.
	 */
	private static final String LAST_ACTIVE_ACCOUNT_NAME_KEY = "last-active-account-name";
	
	/**
	 * One drawer row. Its account is either a String account name or one of the two Long markers
	 * below, and the row is highlighted when it equals iActiveAccount.
	 */
	private class LeftPanelItem extends EnhancedListItem implements View.OnClickListener {
		/**
		 * The markers are Long objects, so they never equal a String account name. ALL is also the
		 * starting value of iActiveAccount and the fallback of getAccountFromStoreable.
		 */
		public static final long SHOW_EVENTS_FOR_ALL_CONTACTS = Long.MIN_VALUE;
		public static final long SHOW_EVENTS_FOR_APP_CONTACTS = Long.MAX_VALUE;

		private final Object iAccount;

		LeftPanelItem(EnhancedArrayAdapter adapter, Object account) {
			super(adapter);
			iAccount = account;
		}

		public Object getAccount() { return iAccount; }
		
		@Override
		public int getLayout() {
			return(R.layout.main_activity_left_panel_account_list_item);
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			// The Long markers show a fixed title and icon: the all-contacts entry, or the entry
			// for contacts with no account name.
			if (iAccount instanceof Long) {
				((TextView) view.findViewById(R.id.title)).setText(((Long) iAccount) == SHOW_EVENTS_FOR_ALL_CONTACTS ? R.string.all_contacts : R.string.app_contacts);
				((ImageView) view.findViewById(R.id.icon)).setImageResource(((Long) iAccount) == SHOW_EVENTS_FOR_ALL_CONTACTS ? R.drawable.contact_picture : R.mipmap.ic_launcher);
				boolean notified = true;
				// The all-contacts entry always counts as notified, so its warning mark stays
				// hidden.
				if (((Long) iAccount) != SHOW_EVENTS_FOR_ALL_CONTACTS) {
					// Contacts without account are stored as an empty name in the not notified accounts list
					Set<String> accounts = ApplicationPreferences.getStrings(getBaseContext(), "not_notified_accounts", ApplicationPreferences.NOT_NOTIFIED_ACCOUNTS_DEFAULT);
					if (accounts != null) {
						for (String account : accounts) {
							if (account != null && account.equals("")) {
								notified = false; break;
							}
						}
					}
				}
				view.findViewById(R.id.not_notified_account).setVisibility(notified ? View.GONE : View.VISIBLE);
			} else {
				((TextView) view.findViewById(R.id.title)).setText((String) iAccount);
				// A key mapped to null means the download ended without a photo, so the default
				// picture is kept and no new download starts.
				if (iAccountPhotos.containsKey(iAccount)) {
					Drawable photo = iAccountPhotos.get(iAccount);
					if (photo == null) {
						((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.contact_picture);
					} else {
						((ImageView) view.findViewById(R.id.icon)).setImageDrawable(photo);
					}
				} else {
					((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.contact_picture);
					// Only accounts not yet in iAccountPhotos start a download. The result comes
					// back through onProfilePhotoLoadedListener, which refreshes the drawer.
					ProfilePhotosDownloader.download(getBaseContext(), (String) iAccount, MainActivity.this.getActivity());
				}
				// For a named account, the warning mark shows when that exact name appears in the
				// not-notified set.
				boolean notified = true;
				Set<String> accounts = ApplicationPreferences.getStrings(getBaseContext(), "not_notified_accounts", ApplicationPreferences.NOT_NOTIFIED_ACCOUNTS_DEFAULT);
				if (accounts != null) {
					for (String account : accounts) {
						if (account != null && account.equals(iAccount)) {
							notified = false; break;
						}
					}
				}
				view.findViewById(R.id.not_notified_account).setVisibility(notified ? View.GONE : View.VISIBLE);
			}
			// A gray background marks the row that is the current active account.
			view.findViewById(R.id.main_layout).setBackgroundResource(
					((iActiveAccount != null) && iActiveAccount.equals(iAccount)) ? R.drawable.grid_selector_gray : R.drawable.grid_selector);
			view.findViewById(R.id.main_layout).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Clicking the already active entry does nothing. Otherwise the choice is saved for
			// the next first load and the drawer closes. Both adapters are notified: the drawer
			// moves its highlight, and the list refilters through ContactListItem.isVisible.
			if ((view.getId() == R.id.main_layout) && (! iActiveAccount.equals(iAccount))) {
				ApplicationPreferences.putString(getBaseContext(), LAST_ACTIVE_ACCOUNT_NAME_KEY, getStoreableAccount(iAccount));
				iLeftPanelEventsCapturer.hide();
				iActiveAccount = iAccount;
				iLeftPanelListAdapter.notifyDataSetChanged();
				iContentsListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * One row of the main list. It shows a contact with either one of its events (iEventIndex zero
	 * or more) or all of its events together (iEventIndex -1, used when grouping is on or the
	 * contact has no events).
	 */
	private class ContactListItem extends SelecteableEnhancedListItem {
		private final Contact iContact;
		private final int iEventIndex;
		/**
		 * Cached "don't display alerts" state for this contact, refreshed by isChanged, which the
		 * constructor calls. It drives the graying, the alert-off mark and the hiding of the row.
		 */
		private boolean iDontDisplayAlertsForThisContactEnabled;
		private boolean iPhotoLoaded = false;
		private Drawable iPhoto;
		/**
		 * Lowercased name used for search matching. onQueryTextChange lowercases the query too, so
		 * matching ignores case.
		 */
		private final String[] iCompareableValues;
		
		public ContactListItem(Activity activity, EnhancedArrayAdapter adapter, Contact contact, int index) {
			super(activity, adapter);
			iContact = contact;
			iEventIndex = index;
			iCompareableValues = new String[] { (iContact.getName() == null) ? "" : iContact.getName().toLowerCase() };
			isChanged();
		}
		
		@Override
		protected String getFilter() {
			// Search text applies only while the search view is open; a null filter lets every row
			// through.
			return (iShowingSearchDialog ? iSearchText : null);
		}
		
		@Override
		protected String[] getCompareableValues() {
			return (iCompareableValues);
		}

		public Contact getContact() { return(iContact); }
		@Override
		public int getLayout() {
			// Uses the large layout when the near-future option is on and the first event is
			// upcoming, or when both options are on; otherwise it uses the short layout. For
			// example, with only the second option on, every row uses the short layout.
			return ((iShowLargeLayoutForContactsThatHasEventsInTheNearFuture & hasUpcomingEvents()) ?
						R.layout.contact_listitem_large :
						(iShowLargeLayoutForContactsThatHasEventsInTheNearFuture && iShowLargeLayoutForContactsThatDoNotHasEventsInTheNearFuture) ?
								R.layout.contact_listitem_large :
								R.layout.contact_listitem_short);
		}
		
		/**
		 * Returns this row's event, or the contact's first event for a row that shows all events.
		 * Returns null when the contact has no events.
		 */
		public Contact.Event getFirstEvent() {
			if (iContact.eventsCount() == 0) return(null);
			return(iContact.getEvent((iEventIndex < 0) ? 0 : iEventIndex));
		}
		
		/**
		 * Zero days gives the "today" text. Any other count picks the plural form, so 3 days gives
		 * the string for three days.
		 */
		private String getDaysToEvent(Contact.Event event) {
			int days = event.getDaysUntilNextIteration();
			if (days == 0) return(getString(R.string.today));
			return(getResources().getQuantityString(R.plurals.number_of_days_to_event, days, days));
		}
		
		/**
		 * An event counts as upcoming when its next iteration is at most notification_days_left
		 * days away. The preference is read again on each call.
		 */
		private boolean isUpcomingEvent(Contact.Event event) {
			return (event != null &&
					event.getDaysUntilNextIteration() <= ApplicationPreferences.getInteger(getBaseContext(), "notification_days_left", ApplicationPreferences.NOTIFICATION_DAYS_LEFT_DEFAULT));
		}
		
		/**
		 * Uses the same test as hasUpcomingEvents but returns the day count. It returns -1 when
		 * there is no event or the event is beyond the limit, and headers use that -1 to tell
		 * upcoming rows from later ones.
		 */
		public int getDaysToFirstUpcomingEvent() {
			Contact.Event event = getFirstEvent();
			if (event != null) {
				int days = event.getDaysUntilNextIteration();
				if (days <= ApplicationPreferences.getInteger(getBaseContext(), "notification_days_left", ApplicationPreferences.NOTIFICATION_DAYS_LEFT_DEFAULT))
					return(days);
			}
			return(-1);
		}
		
		public boolean hasUpcomingEvents() {
			Contact.Event event = getFirstEvent();
			if (event == null) return(false);
			return (event.getDaysUntilNextIteration() <=
					ApplicationPreferences.getInteger(getBaseContext(), "notification_days_left", ApplicationPreferences.NOTIFICATION_DAYS_LEFT_DEFAULT));
		}
		
		/**
		 * Picks a text color from three things: the theme, whether the event is upcoming (stronger
		 * color), and whether alerts are off for the contact (dimmer color).
		 */
		private String getColouredEventDate(boolean upcomingEvent, String text) {
			int color = 0;
			if (upcomingEvent) {
				color = ColorUtilities.getColorFromResource(getBaseContext(),
						ThemeUtilities.isDarkThemeActive(getBaseContext()) ?
								(iDontDisplayAlertsForThisContactEnabled ? R.color.light_gray : R.color.white) :
								(iDontDisplayAlertsForThisContactEnabled ? R.color.darker_gray : R.color.black));
			} else {
				color = ColorUtilities.getColorFromResource(getBaseContext(),
						ThemeUtilities.isDarkThemeActive(getBaseContext()) ?
								(iDontDisplayAlertsForThisContactEnabled ? R.color.gray : R.color.light_gray) :
								(iDontDisplayAlertsForThisContactEnabled ? R.color.gray : R.color.darker_gray));
			}
			// Masking with 0xFFFFFF drops the alpha byte, so only the RGB part goes into the HTML
			// font tag; for example, 0xFF336699 becomes 336699.
			return (String.format("<font color='#%x'>%s</font>", color & 0xFFFFFFL, text));
		}
		
		/**
		 * Builds HTML for the date line. In an all-events row each event is colored on its own and
		 * the events are joined with br tags. Returns null for a contact without events, which
		 * initializeView uses to hide the dates view.
		 */
		private Spanned getDates() {
			if (iContact.eventsCount() > 0) {
				if (iEventIndex < 0) {
					StringBuilder builder = new StringBuilder();
					int count = iContact.eventsCount();
					for (int i=0; i<count; i++) {
						if (i != 0) builder.append("<br>");
						Contact.Event event = iContact.getEvent(i);
						String description = getEventDescription(getBaseContext(), event);
						String daysToEvent = getDaysToEvent(iContact.getEvent(i));
						boolean isUpcomingEvent = isUpcomingEvent(event);
						if (daysToEvent != null) description = getString(R.string.event_description_with_days_left, description, daysToEvent);
						builder.append(getColouredEventDate(isUpcomingEvent, description));
					}
					return(Html.fromHtml(builder.toString()));
				} else {
					String description = getEventDescription(getBaseContext(), iContact.getEvent(iEventIndex));
					String daysUntilEvent = getDaysToEvent(iContact.getEvent(iEventIndex));
					description = getColouredEventDate(isUpcomingEvent(iContact.getEvent(iEventIndex)), 
							(daysUntilEvent == null) ? description : getString(R.string.event_description_with_days_left, description, daysUntilEvent));
					return(Html.fromHtml(description));
				}
			}
			return(null);
		}
		
		/**
		 * The photo is fetched once per item. The flag also caches a null result, so a contact
		 * without a photo is not asked again on each redraw.
		 */
		private Drawable getPhoto() {
			if (! iPhotoLoaded) {
				iPhoto = iContact.getPhoto(getBaseContext());
				iPhotoLoaded = true;
			}
			return (iPhoto);
		}
		
		@Override
		public boolean isVisible() {
			// Visibility depends on the active drawer entry. ALL shows every contact, the
			// app-contacts entry shows only contacts with no account name, and a named account
			// shows only its own contacts. Rows with alerts off are hidden in every case when
			// hide_disabled_users is on. The final super.isVisible step receives the search text
			// through getFilter.
			boolean showForGroup = false;
			if (iActiveAccount instanceof Long) {
				if (iDontDisplayAlertsForThisContactEnabled &&
						ApplicationPreferences.getBoolean(getBaseContext(), "hide_disabled_users", ApplicationPreferences.HIDE_DISABLED_USERS_DEFAULT)) return(false);
				if  (((Long) iActiveAccount) == LeftPanelItem.SHOW_EVENTS_FOR_APP_CONTACTS) {
					showForGroup = (iContact.getAccountName() == null);
					if (! showForGroup) return (false);
				}
				if (((Long) iActiveAccount) == LeftPanelItem.SHOW_EVENTS_FOR_ALL_CONTACTS) showForGroup = true;
			} else {
				if  (iContact.getAccountName() == null) return(false);
				if (iDontDisplayAlertsForThisContactEnabled &&
						ApplicationPreferences.getBoolean(getBaseContext(), "hide_disabled_users", ApplicationPreferences.HIDE_DISABLED_USERS_DEFAULT)) return(false);
				if  (iActiveAccount.equals(iContact.getAccountName())) showForGroup = true;
			}
			return (showForGroup && super.isVisible());
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			// Gray styling applies only when alerts are off for the contact and
			// gray_disabled_users is on.
			boolean grayChivatos = iDontDisplayAlertsForThisContactEnabled && ApplicationPreferences.getBoolean(getBaseContext(), "gray_disabled_users", ApplicationPreferences.GRAY_DISABLED_USERS_DEFAULT);
			Drawable photo = getPhoto();
			// Without a photo, the default picture matches the view type: a circled view gets the
			// round picture, and any other photo view gets the expanded one.
			if (photo == null) {
				if (view.findViewById(R.id.photo) instanceof CircledImageView) {
					((ImageView) view.findViewById(R.id.photo)).setImageResource(grayChivatos ? R.drawable.contact_picture_grayed : R.drawable.contact_picture);
				} else {
					((ImageView) view.findViewById(R.id.photo)).setImageResource(grayChivatos ? R.drawable.contact_picture_expanded_grayed : R.drawable.contact_picture_expanded);
				}
			} else {
				((ImageView) view.findViewById(R.id.photo)).setImageDrawable(photo);
				((ImageView) view.findViewById(R.id.photo)).setColorFilter(grayChivatos ? iGrayColorMatrixColorFilter : null);
			}
			((TextView) view.findViewById(R.id.name)).setText(iContact.getName());
			Spanned dates = getDates();
			((TextView) view.findViewById(R.id.dates)).setText(dates);
			// Hides the dates view for contacts without events, for which getDates returns null.
			view.findViewById(R.id.dates).setVisibility((dates == null) ? View.GONE : View.VISIBLE);
			// INVISIBLE keeps the mark's space in the layout, so names line up whether or not
			// alerts are off.
			view.findViewById(R.id.dont_display_alerts).setVisibility(iDontDisplayAlertsForThisContactEnabled ? View.VISIBLE : View.INVISIBLE);
			view.findViewById(R.id.main_layout).setBackgroundResource(
					grayChivatos ? R.drawable.grid_selector_super_light_gray : R.drawable.grid_selector);
		}

		@Override
		public void isChanged() {
			// Re-reads the per-contact alert preference. The constructor calls this so the flag is
			// set before the first bind.
			iDontDisplayAlertsForThisContactEnabled = ApplicationPreferences.Contacts.isDontDisplayAlertsFromThisContactEnabled(getBaseContext(), iContact);
		}
		
		/**
		 * Device contacts open in the system contacts app by their database id, and application
		 * contacts open this app's edition screen.
		 */
		public void showContactData() {
			if (iContact instanceof DeviceContactsDriver.DeviceContact) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(((DeviceContactsDriver.DeviceContact) iContact).getDatabaseContactIdentifier())));
				startActivity(intent);
			} else if (iContact instanceof ApplicationContactsDriver.ApplicationContact) {
				MainActivity.this.showApplicationContactEditionActivity(((ApplicationContactsDriver.ApplicationContact) iContact).getIdentifier());
			}
		}

		@Override
		public void onClick(View view) {
			showContactData();
		}

		@Override
		public boolean onLongClick(View view) {
			return(false);
		}
	}

	/**
	 * Header row above a run of contacts that share a date interval. The first contact added
	 * decides both the interval and the title.
	 */
	private class ContactsHeaderListItem extends EnhancedListItem {
		private final List<ContactListItem> iContacts = new ArrayList<ContactListItem>();
		
		public ContactsHeaderListItem(Activity activity, EnhancedArrayAdapter adapter, ContactListItem contact) {
			super(adapter);
			iContacts.add(contact);
		}
		
		public void addContactListItem(ContactListItem item) { iContacts.add(item); }
		
		/**
		 * Decides whether an item joins this header by comparing it only with the header's first
		 * contact. All upcoming rows form one group, except that with the today/tomorrow option a
		 * header started at 0 or 1 days accepts only the same count. Later rows group by the first
		 * two date parts of their next iteration, and rows with no event group together.
		 */
		public boolean referredToSameEventDateInterval(ContactListItem item) {
			ContactListItem firstContact = iContacts.get(0);
			int days = firstContact.getDaysToFirstUpcomingEvent();
			if (days >= 0) {
				int newDays = item.getDaysToFirstUpcomingEvent();
				if (newDays >= 0) {
					// For example, with the option on, a header started at 0 days accepts another
					// 0-day row, but a 3-day row starts a new header. A header started at 3 days
					// accepts any upcoming row.
					if (iAddHeaderForTodayAndTomorrowEvents && ((days == 0) || (days == 1))) {
						return(days == newDays);
					}
					return true;
				}
				return false;
			}
			Contact.Event firstContactEvent = firstContact.getFirstEvent();
			Contact.Event newContactEvent = item.getFirstEvent();
			if (firstContactEvent == null) {
				return(newContactEvent == null);
			} else if (newContactEvent == null) {
				return false;
			}
			// Index 0 of getDateParts is printed as the year in getEventTitle. Both index 0 and
			// index 1 must match for the item to stay under this header.
			int[] parts1 = DateTimeUtilities.getDateParts(firstContactEvent.getNextIteration());
			int[] parts2 = DateTimeUtilities.getDateParts(newContactEvent.getNextIteration());
			return((parts1[0] == parts2[0]) && (parts1[1] == parts2[1]));
		}
		
		/**
		 * The title follows the same cases as referredToSameEventDateInterval: today, tomorrow,
		 * upcoming, no events, the current month, or a month name with its year.
		 */
		private String getEventTitle() {
			ContactListItem firstContact = iContacts.get(0);
			int days = firstContact.getDaysToFirstUpcomingEvent();
			if (days >= 0) {
				if (iAddHeaderForTodayAndTomorrowEvents) {
					if (days == 0) return(getString(R.string.today_events));
					if (days == 1) return(getString(R.string.tomorrow_events));
				}
				return(getString(R.string.upcoming_events));
			}
			Contact.Event firstContactEvent = firstContact.getFirstEvent();
			if (firstContactEvent == null) return(getString(R.string.no_events));
			int[] parts = DateTimeUtilities.getDateParts(firstContactEvent.getNextIteration());
			int[] currentParts = DateTimeUtilities.getDateParts(System.currentTimeMillis());
			if ((parts[0] == currentParts[0]) && (parts[1] == currentParts[1])) return(getString(R.string.current_month));
			 return(getString(R.string.month_and_year,
					 new SimpleDateFormat("MMMM").format(DateTimeUtilities.getCalendar(firstContactEvent.getNextIteration()).getTime()), Integer.toString(parts[0])));
		}
		
		/**
		 * A header hides when none of its contacts is visible, so filtering by account or by
		 * search also drops empty headers.
		 */
		@Override
		public boolean isVisible() {
			if (!iContacts.isEmpty()) {
				for (ContactListItem contact : iContacts) {
					if (contact.isVisible()) return true;
				}
			}
			return false;
		}

		@Override
		public int getLayout() {
			return(R.layout.contact_listitems_header);
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			((TextView) view.findViewById(R.id.title)).setText(getEventTitle());
		}
	}
		
	/**
	 * Loads contacts off the main thread and fills both adapters when done. iSetActiveAccount is
	 * true only for the first load of the activity, which restores the saved drawer choice.
	 */
	private class ContactsLoader extends AsyncTask<Void,Void,Void> {
		private final boolean iSetActiveAccount;
		private List<EnhancedListItem> iContentsItems = null;
		private List<LeftPanelItem> iLeftPanelItems = null;
		
		ContactsLoader(boolean updateAndRestoreActiveAccount) {
			iSetActiveAccount = updateAndRestoreActiveAccount;
		}
		
		@Override
		protected void onPreExecute() {
			// The progress dialog appears only while the list is still empty, so later reloads
			// keep the current rows on screen.
			if (iContentsListAdapter.isEmpty()) ProgressDialogViewer.show(getActivity());
			findViewById(R.id.add_contact).setVisibility(View.GONE);
		}
		
		/**
		 * With grouping on, or for a contact without events, one row holds all events (index -1).
		 * Otherwise each event gets its own row, so a contact with two events appears twice.
		 */
		private void addContactListItems(List<EnhancedListItem> contacts, List<? extends Contact> loadedContacts, boolean groupEvents) {
			for (Contact contact : loadedContacts) {
				LogUtilities.show(this, String.format("%s - %s", contact.getAccountName(), contact.getName()));
				ApplicationPreferences.Contacts.referToImmutableContact(getBaseContext(), contact);
				if (contact.eventsCount() == 0 || groupEvents) {
					contacts.add(new ContactListItem(getActivity(), iContentsListAdapter, contact, -1));
				} else {
					for (int i=0; i<contact.eventsCount(); i++) {
						LogUtilities.show(this, String.format("%s - %s - %s - %s", contact.getAccountName(), contact.getName(), contact.getEvent(i).getDescription(), contact.getEvent(i).getDate(getBaseContext())));
						contacts.add(new ContactListItem(getActivity(), iContentsListAdapter, contact, i));
					}
				}
			}
		}
		
		/**
		 * Device contacts and application contacts are merged, sorted with
		 * ContactListItemsComparator, then walked in order. Each item either joins the current
		 * header or starts a new one, and each header is added just before its first item.
		 */
		private List<EnhancedListItem> loadContacts() {
			List<EnhancedListItem> contactsList = new ArrayList<EnhancedListItem>();
			List<? extends Contact> loadedContacts = DeviceContactsDriver.get(getBaseContext());
			// Keeps the previous device contacts when the new load returns nothing
			if ((loadedContacts == null) || (loadedContacts.isEmpty())) loadedContacts = iLastLoadedDeviceContacts; 
			iLastLoadedDeviceContacts = loadedContacts;
			boolean groupEvents = ApplicationPreferences.getBoolean(getBaseContext(), "group-contact-events", ApplicationPreferences.GROUP_CONTACT_EVENTS_DEFAULT);
			if (loadedContacts != null) {
				addContactListItems(contactsList, loadedContacts, groupEvents);
			}
			loadedContacts = ApplicationContactsDriver.get(getBaseContext());
			if (loadedContacts != null) {
				addContactListItems(contactsList, loadedContacts, groupEvents);
			}
			// Sorting by next event date places the upcoming rows before later ones, which lets
			// grouping compare each item with the current header only.
			Collections.sort(contactsList, new ContactListItemsComparator());
			List<EnhancedListItem> contents = new ArrayList<EnhancedListItem>();
			if (! contactsList.isEmpty()) {
				ContactsHeaderListItem currentHeader = null;
				for (EnhancedListItem item : contactsList) {
					// For example, with the today/tomorrow option on, sorted rows at 0, 0, 1 and 4
					// days (4 being within the limit) give three headers: today with two rows,
					// tomorrow with one, and upcoming with one.
					if ((currentHeader == null) || (! currentHeader.referredToSameEventDateInterval((ContactListItem) item))) {
						currentHeader = new ContactsHeaderListItem(getActivity(), iContentsListAdapter, (ContactListItem) item);
						contents.add(currentHeader);
					} else {
						currentHeader.addContactListItem((ContactListItem) item);
					}
					contents.add(item);
				}
			}
			return(contents);
		}
		
		/**
		 * Builds drawer entries from the contact rows and skips headers. There is one entry per
		 * distinct account name, an ALL entry only when there are at least two names, and an
		 * app-contacts entry when some contact has no account name. So one account and no
		 * account-less contacts give a single entry.
		 */
		private List<LeftPanelItem> loadAccounts(List<EnhancedListItem> contactItems) {
			Map<String,LeftPanelItem> accounts = new HashMap<String,LeftPanelItem>();
			boolean hasAccountsLessContacts = false;
			for (EnhancedListItem contactItem : contactItems) {
				if (contactItem instanceof ContactListItem) {
					ContactListItem contactListItem = (ContactListItem) contactItem;
					if (contactListItem.getContact().getAccountName() == null) {
						hasAccountsLessContacts = true;
					} else if (! accounts.containsKey(contactListItem.getContact().getAccountName())) {
						accounts.put(contactListItem.getContact().getAccountName(), new LeftPanelItem(iLeftPanelListAdapter, contactListItem.getContact().getAccountName()));
					}
				}
			}
			List<LeftPanelItem> result = new ArrayList<LeftPanelItem>();
			for (LeftPanelItem item : accounts.values()) result.add(item);
			if (accounts.size() > 1) result.add(new LeftPanelItem(iLeftPanelListAdapter, LeftPanelItem.SHOW_EVENTS_FOR_ALL_CONTACTS));
			if (hasAccountsLessContacts) result.add(new LeftPanelItem(iLeftPanelListAdapter, LeftPanelItem.SHOW_EVENTS_FOR_APP_CONTACTS));
			Collections.sort(result, new LeftPanelItemsComparator());
			return(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both lists are kept in fields here and applied in onPostExecute on the main thread.
			iLeftPanelItems = loadAccounts((iContentsItems = loadContacts()));
			return(null);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Adapters and views are touched only if the activity is not finishing.
			if (! isFinishing()) {
				ListView view = (ListView) findViewById(R.id.list);
				// The first visible position is saved before the reload and restored after it, so
				// a refresh keeps the scroll place.
				int savedIndex = view.getFirstVisiblePosition();
				// The saved account is resolved against the new drawer items, so an account that
				// no longer appears falls back to ALL.
				if (iSetActiveAccount) iActiveAccount = getAccountFromStoreable(ApplicationPreferences.getString(getBaseContext(), LAST_ACTIVE_ACCOUNT_NAME_KEY, null), iLeftPanelItems);
				iContentsListAdapter.reload(iContentsItems);
				iLeftPanelListAdapter.reload(iLeftPanelItems);
				view.setSelection(savedIndex);
				ProgressDialogViewer.hide(getActivity());
				view.setEmptyView(findViewById(R.id.no_data_found));
				view.setVisibility(View.VISIBLE);
				findViewById(R.id.add_contact).setVisibility(View.VISIBLE);
			}
			// Runs even when the activity is finishing, so the slot in iContactsLoaderTask is
			// always released.
			onContactsLoaded(this);
		}
		
		/**
		 * Orders rows by next event time, earliest first, with rows that have no event last. Ties,
		 * including two rows without events, fall back to a case-insensitive name order with null
		 * names last.
		 */
		private class ContactListItemsComparator implements Comparator<EnhancedListItem> {
			@Override
			public int compare(EnhancedListItem lhs, EnhancedListItem rhs) {
				Contact.Event lhsEvent = ((ContactListItem) lhs).getFirstEvent(), rhsEvent = ((ContactListItem) rhs).getFirstEvent();
				if (lhsEvent == null) {
					if (rhsEvent != null) return 1;
				} else if (rhsEvent == null) {
					return(-1);
				} else {
					long lhsDate = lhsEvent.getNextIteration(), rhsDate = rhsEvent.getNextIteration();
					if (lhsDate < rhsDate) {
						return -1;
					}else if (lhsDate > rhsDate) {
						return 1;
					}
				}
				String lhsName = ((ContactListItem) lhs).iContact.getName(), rhsName = ((ContactListItem) rhs).iContact.getName();
				if (lhsName == null) {
					return rhsName == null ? 0 : 1;
				} else {
					return rhsName == null ? -1 : lhsName.compareToIgnoreCase(rhsName);
				}
			}
		}
		
		/**
		 * ALL sorts first, the app-contacts entry sorts last, and named accounts sit between them
		 * in case-insensitive order.
		 */
		private class LeftPanelItemsComparator implements Comparator<LeftPanelItem> {
			@Override
			public int compare(LeftPanelItem lhs, LeftPanelItem rhs) {
				Object lhsAccount = lhs.getAccount();
				Object rhsAccount = rhs.getAccount();
				if (lhsAccount instanceof Long) {
					// Each marker is added at most once, so when lhs is a marker its kind alone
					// decides its place.
					return (((Long) lhsAccount) == LeftPanelItem.SHOW_EVENTS_FOR_ALL_CONTACTS) ? -1 : 1;
				} else if (rhsAccount instanceof Long) {
					return (((Long) rhsAccount) == LeftPanelItem.SHOW_EVENTS_FOR_ALL_CONTACTS) ? 1 : -1;
				} else {
					return(((String) lhsAccount).compareToIgnoreCase((String) rhsAccount));
				}
			}
		}
	}

	/**
	 * Reloads contacts whenever the system contacts data changes, as long as it is registered
	 * between enable and disable.
	 */
	private class ContactsDatabaseObserver extends ContentObserver {
		// Changes are delivered on the main thread, where the loader must start
		public ContactsDatabaseObserver() { super(new Handler(Looper.getMainLooper())); }
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			MainActivity.this.loadContacts();
		}
		
		public void enable() {
			try {
				// Passing true also reports changes to URIs below the contacts URI. Enabling
				// starts a load too, so each resume refreshes the list.
				getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
				MainActivity.this.loadContacts();
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
		}
		
		public void disable() {
			getContentResolver().unregisterContentObserver(this);
		}
	}
	
	/**
	 * Keeps the drawer's buy-pro entry in step with billing availability and purchase state.
	 */
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		MainActivityBroadcastReceiver(Context context) { super(context); }
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) ||
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				// The entry shows only when the purchase is possible and has not been made.
				findViewById(R.id.buy_pro_version).setVisibility(Main.getInstance().canBuyProVersion() && (! Main.getInstance().hasPayedFor()) ? View.VISIBLE : View.GONE);
			}
		}
		
		public void enable() {
	    	enable(new String[] {
	    			InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED,
	    			InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED });
	    	// State is also applied at enable time, because the receiver is disabled while the
	    	// activity is paused.
	    	findViewById(R.id.buy_pro_version).setVisibility(Main.getInstance().canBuyProVersion() && (! Main.getInstance().hasPayedFor()) ? View.VISIBLE : View.GONE);
	    }
	}

	/**
	 * Static, so isRunning can be read without an instance. It is true from onResume until
	 * onPause.
	 */
	private static boolean iRunning = false;
	
	/**
	 * Stays true until the first loadContacts call, so only that load restores the saved drawer
	 * account.
	 */
	private boolean iFirstLoad = true;
	private SideBarEventsCapturer iLeftPanelEventsCapturer;
	private EnhancedArrayAdapter iContentsListAdapter, iLeftPanelListAdapter;
	/**
	 * Holds either a String account name or one of the LeftPanelItem Long markers.
	 */
	private Object iActiveAccount = LeftPanelItem.SHOW_EVENTS_FOR_ALL_CONTACTS;
	/**
	 * Account photos by account name. A null value means loading ended without a photo.
	 */
	private Map<String,Drawable> iAccountPhotos = new HashMap<String,Drawable>();
	private ContactsDatabaseObserver iContactsDatabaseObserver;
	/**
	 * Holds the last device contact list the loader used, kept as the fallback described in
	 * loadContacts; read and written on the loader thread.
	 */
	private List<? extends Contact> iLastLoadedDeviceContacts = null;
	private MainActivityBroadcastReceiver iReceiver;
	/**
	 * The row under the open context menu, set in onCreateContextMenu and used by
	 * onContextItemSelected.
	 */
	private ContactListItem iActiveContactListItem = null;
	/**
	 * Non-null while a ContactsLoader runs. The synchronized methods loadContacts and
	 * onContactsLoaded set and clear it.
	 */
	private AsyncTask iContactsLoaderTask = null;
	private AdsUtilities.AdInterstitial iInterstitialAd;
	/**
	 * Set once startup is done. startActivityForResult clears it, so leaving for this app's own
	 * screens does not start MainService in onPause.
	 */
	private boolean iStartServiceOnPause;
	private boolean iShowingSearchDialog = false;
	private SearchView iSearchView = null;
	private ColorMatrixColorFilter iGrayColorMatrixColorFilter;
	private String iSearchText;
	private boolean iShowLargeLayoutForContactsThatHasEventsInTheNearFuture;
	private boolean iShowLargeLayoutForContactsThatDoNotHasEventsInTheNearFuture;
	private boolean iAddHeaderForTodayAndTomorrowEvents;
	/**
	 * Counts the startup steps done: 0 before the folder warning, 1 before the battery check, and
	 * 2 or more once ready.
	 */
	private int iDialogsShown = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iReceiver = new MainActivityBroadcastReceiver(this);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 makes the filter grayscale; initializeView applies it to the photos of
		// contacts with alerts off.
		matrix.setSaturation(0);
		iGrayColorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
		setContentView(R.layout.main_activity);
		((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(
				iLeftPanelEventsCapturer = new SideBarEventsCapturer(this, (DrawerLayout) findViewById(R.id.drawer_layout), R.string.app_name, R.string.app_name, this, Gravity.LEFT));
		// Each adapter is given every layout its items can return from getLayout.
		iLeftPanelListAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.main_activity_left_panel_account_list_item });
		((ListView) findViewById(R.id.left_panel).findViewById(R.id.list)).setAdapter(iLeftPanelListAdapter);
		((ListView) findViewById(R.id.left_panel).findViewById(R.id.list)).setOnItemClickListener(this);
		((ImageView) findViewById(R.id.settings).findViewById(R.id.icon)).setImageResource(R.drawable.ic_settings);
		((TextView) findViewById(R.id.settings).findViewById(R.id.title)).setText(R.string.settings);
		((TextView) findViewById(R.id.settings).findViewById(R.id.title)).setAllCaps(true);
		findViewById(R.id.settings).setOnClickListener(this);
		((ImageView) findViewById(R.id.buy_pro_version).findViewById(R.id.icon)).setImageResource(R.drawable.ic_play_store);
		((TextView) findViewById(R.id.buy_pro_version).findViewById(R.id.title)).setText(R.string.buy_it);
		((TextView) findViewById(R.id.buy_pro_version).findViewById(R.id.title)).setAllCaps(true);
		findViewById(R.id.buy_pro_version).setOnClickListener(this);
		// These three layouts cover the header row and the large and short contact rows.
		iContentsListAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.contact_listitems_header, R.layout.contact_listitem_large, R.layout.contact_listitem_short });
		iContactsDatabaseObserver = new ContactsDatabaseObserver();
		findViewById(R.id.add_contact).setOnClickListener(this);
		((ListView) findViewById(R.id.list)).setAdapter(iContentsListAdapter);
		((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
		((ListView) findViewById(R.id.list)).setOnCreateContextMenuListener(this);
		findViewById(R.id.left_panel).setBackgroundColor(ColorUtilities.getColorFromResource(this, (ThemeUtilities.isDarkThemeActive(this) ? R.color.darker_gray : R.color.white)));
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}

	@Override
	protected void onDestroy(){
		((DrawerLayout) findViewById(R.id.drawer_layout)).removeDrawerListener(iLeftPanelEventsCapturer);
		AdsUtilities.destroyAds(this);
		BackupAppDataService.run(this, true);
		super.onDestroy();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // Syncing after creation aligns the drawer toggle with the drawer's restored state.
        iLeftPanelEventsCapturer.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		iRunning = true;
		iReceiver.enable();
		AdsUtilities.resumeAds(this);
		// Hides MainService's notification while this screen is in front.
		MainService.hideNotification(this);
		initialize();
	}
	
	@Override
	protected void onPause() {
		// Removes the observer and receiver registered during resume. The observer comes back on
		// the next resume through initialize.
		iContactsDatabaseObserver.disable();
		iReceiver.disable();
		AdsUtilities.pauseAds(this);
		iRunning = false;
		if (iStartServiceOnPause) MainService.startService(this);
		super.onPause();
	}
	
	private void initialize() {
		// Nothing runs until Main reports the app can run. onRequestPermissionsResult calls
		// initialize again when Main's handler returns true.
		if (Main.getInstance().checkRunnable(this)) {
			// Startup dialogs are shown one after another before loading the contacts
			if (iDialogsShown == 0) {
				showFolderNameErrorDialog();
			} else if (iDialogsShown == 1) {
				checkBatteryOptimizationSetting();
			} else {
				// These options are read on every resume, so changes made in preferences apply
				// after returning.
				iShowLargeLayoutForContactsThatHasEventsInTheNearFuture = ApplicationPreferences.getBoolean(
						this,
						"show-large-photo-for-contacts-that-has-events-in-the-near-future",
						ApplicationPreferences.SHOW_LARGE_PHOTO_FOR_CONTACTS_THAT_HAS_EVENTS_IN_THE_NEAR_FUTURE_DEFAULT);
				iShowLargeLayoutForContactsThatDoNotHasEventsInTheNearFuture = ApplicationPreferences.getBoolean(
						this,
						"show-large-photo-for-contacts-that-do-not-has-events-in-the-near-future",
						ApplicationPreferences.SHOW_LARGE_PHOTO_FOR_CONTACTS_THAT_DO_NOT_HAS_EVENTS_IN_THE_NEAR_FUTURE_DEFAULT);
				iAddHeaderForTodayAndTomorrowEvents = ApplicationPreferences.getBoolean(
						this,
						"add-header-for-today-and-tomorrow-events",
						ApplicationPreferences.ADD_HEADER_FOR_TODAY_AND_TOMORROW_EVENTS_DEFAULT);
				// Registering the observer also starts the contacts load.
				iContactsDatabaseObserver.enable();
				iStartServiceOnPause = true;
			}
		}
	}

	private void showFolderNameErrorDialog() {
		// The error marker is removed before the dialog shows, so the warning appears only once.
		if ("android-q-format".equals(ApplicationPreferences.getString(this, "local-backups-folder-error", null))) {
			ApplicationPreferences.removeKey(this, "local-backups-folder-error");
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.android_q_folder_permissions_error));
			dialog.setTitle(R.string.warning);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			// The chain moves on only after this dialog is dismissed.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					iDialogsShown++;
					initialize();
				}
			});
			dialog.show();
		} else {
			iDialogsShown++;
			initialize();
		}
	}

	/**
	 * Android 14 and later check the exact alarm permission, and Android 12L and 13 check the
	 * battery optimization exemption; older versions skip both. The counter moves on right after
	 * show, without waiting for the dialog to close.
	 */
	private void checkBatteryOptimizationSetting() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			if (! ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.alarms_and_reminders_14_disclaimer));
				dialog.setTitle(R.string.information);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
						// The package URI makes the settings screen open for this app.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
					}
				});
				dialog.show();
			}
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S_V2) {
			if (! ((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.battery_optimization_android_12_disclaimer));
				dialog.setTitle(R.string.information);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivity(intent);
						
					}
				});
				dialog.show();
			}
		}
		iDialogsShown++;
		initialize();
	}

	@Override
	public void onProfilePhotoLoadedListener(String accountName, Drawable drawable) {
		// The drawable is stored even when null, marking the account as done so that drawing the
		// drawer again starts no new download.
		iAccountPhotos.put(accountName, drawable);
		iLeftPanelListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (Main.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)) initialize();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every screen opened for a result clears the flag, so onPause does not start MainService
		// while preferences or contact editing are open.
		iStartServiceOnPause = false;
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Exceptions from collapsing the view are ignored. The reference is dropped either way, and
	 * onClose then resets the search state.
	 */
	private synchronized void closeSearchView() {
		if (iSearchView != null) {
			try {
				iSearchView.onActionViewCollapsed();
			} catch(Exception e) {
			} finally {
				iSearchView = null;
			}
		}
		onClose();
	}
	
	@Override
	public synchronized void onBackPressed() {
		// Back closes the drawer first, then the search, and only then finishes.
		if (iLeftPanelEventsCapturer.isOpened()) {
			iLeftPanelEventsCapturer.hide();
		} else {
			if (iShowingSearchDialog) closeSearchView();
			else finish();
		}
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// The menu key toggles the drawer and consumes the event.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
        	if (iLeftPanelEventsCapturer.isOpened()) iLeftPanelEventsCapturer.hide();
       	 	else iLeftPanelEventsCapturer.show();
    		return(true);
    	}
    	return(super.onKeyUp(keyCode, event));
    }
    
	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		// No options menu while the drawer is open; onSideBarStateChanged rebuilds the menu on
		// each change.
		if (iLeftPanelEventsCapturer.isOpened()) return(false);
		boolean showOnlyRefresh = iShowingSearchDialog;
        getMenuInflater().inflate(R.menu.main_activity, menu);
        // Search is offered only when the list has items; onContactsLoaded rebuilds the menu after
        // each load.
        menu.findItem(R.id.search).setVisible(! iContentsListAdapter.isEmpty());
        iSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The view stays expanded while a search is active, so rebuilding the menu keeps the
        // search field open.
        iSearchView.setIconified(! showOnlyRefresh);
        iSearchView.setIconifiedByDefault(true);
        iSearchView.setOnQueryTextListener(this);
        iSearchView.setOnSearchClickListener(this);
        iSearchView.setOnCloseListener(this);
        return(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item goes to the drawer toggle, and the method reports every item as handled.
		iLeftPanelEventsCapturer.onOptionsItemSelected(item);
		return(true);
	}

	@Override
	public void onSideBarStateChanged(boolean open) {
		// Opening the drawer ends any search.
		if (open) {
			if (iShowingSearchDialog) closeSearchView();
		}
		invalidateOptionsMenu();
	}

	private void showPreferences() {
		// Preferences open only after the interstitial closes. On RESULT_OK, onActivityResult
		// reloads the contacts.
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
			@Override
			public void onAdClosed() {
				startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), PREFERENCES_ACTIVITY);
			}
		});
	}
	
	/**
	 * An id of -1 opens the editor without a contact extra; the add button uses this for a new
	 * contact.
	 */
	private void showApplicationContactEditionActivity(final long id) {
		if (iShowingSearchDialog) closeSearchView();
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
			@Override
			public void onAdClosed() {
				Intent intent = new Intent(getBaseContext(), ApplicationContactEditionActivity.class);
				if (id != -1) intent.putExtra(ApplicationContactEditionActivity.EXTRA_CONTACT, id);
				startActivityForResult(intent, EDIT_CONTACT_ACTIVITY);
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (iLeftPanelEventsCapturer.isOpened()) return;
		// Only contact rows get a menu; header rows do not.
		if (iContentsListAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position) instanceof ContactListItem) {
			iActiveContactListItem = (ContactListItem) iContentsListAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    		getMenuInflater().inflate(R.menu.contact_menu, menu);
    		String name = iActiveContactListItem.getContact().getName();
    		if (name != null) menu.setHeaderTitle(name.toUpperCase());
    		// Delete is shown only for application contacts, which matches the cast made in
    		// onContextItemSelected.
    		menu.findItem(R.id.delete_contact).setVisible(iActiveContactListItem.getContact() instanceof ApplicationContactsDriver.ApplicationContact);
    		menu.findItem(R.id.dont_display_alerts_from_this_contact).setCheckable(true);
    		menu.findItem(R.id.dont_display_alerts_from_this_contact).setChecked(ApplicationPreferences.Contacts.isDontDisplayAlertsFromThisContactEnabled(getBaseContext(), iActiveContactListItem.getContact()));
    		super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
			case R.id.delete_contact:
				ApplicationContactEditionActivity.deleteContact(this, (ApplicationContactsDriver.ApplicationContact) iActiveContactListItem.getContact(), this);
				break;
			case R.id.view_or_edit_contact:
				iActiveContactListItem.showContactData();
				break;
			case R.id.dont_display_alerts_from_this_contact:
				// Flips the stored flag, and the list refresh redraws the rows.
				ApplicationPreferences.Contacts.setDontDisplayAlertsFromThisContact(getBaseContext(),
						iActiveContactListItem.getContact(),
						! ApplicationPreferences.Contacts.isDontDisplayAlertsFromThisContactEnabled(getBaseContext(), iActiveContactListItem.getContact()));
				iContentsListAdapter.notifyDataSetChanged();
				break;
    	}
		return(true);
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
	    	case R.id.settings:
	    		iLeftPanelEventsCapturer.hide();
	    		showPreferences();
	    		break;
	    	case R.id.buy_pro_version:
	    		iLeftPanelEventsCapturer.hide();
	    		Main.getInstance().buyProVersion(this);
	    		break;
			// Reached through setOnSearchClickListener when the search field expands. The title is
			// cleared and the menu rebuilt so the field stays open.
			case R.id.search:
				iShowingSearchDialog = true;
				setTitle(null);
				invalidateOptionsMenu();
				break;
	    	case R.id.add_contact:
	    		showApplicationContactEditionActivity(-1);
	    		break;
	    }
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (iShowingSearchDialog) {
			// The query is lowercased to match the lowercased names from getCompareableValues, and
			// the refresh applies the new filter.
			iSearchText = (newText != null) ? newText.toLowerCase() : null;
			iContentsListAdapter.notifyDataSetChanged();
		}
		return(true);
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves the handling of submit to the SearchView.
		return(false);
	}
	
	@Override
	public boolean onClose() {
		// Clears the flag and the text so getFilter returns null and every row matches the search
		// again.
		iShowingSearchDialog = false;
		iSearchText = null;
		iContentsListAdapter.notifyDataSetChanged();
		setTitle(R.string.app_name);
		invalidateOptionsMenu();
		// Returning false lets the SearchView run its default close behavior.
		return(false);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		EnhancedListItem item = (EnhancedListItem) adapterView.getItemAtPosition(index);
		// Header rows ignore clicks.
		if (item instanceof ContactListItem) ((ContactListItem) item).onClick(view);
	}
	
	// Accounts are stored as "Long::<value>" or "String::<name>"
	private String getStoreableAccount(Object account) {
		// For example, the ALL marker becomes "Long::-9223372036854775808" and an account named
		// Work becomes "String::Work"; null stays null.
		return((account != null) ?
				((account instanceof Long) ? String.format("Long::%d", account) : String.format("String::%s", account)) : null);
	}
	
	/**
	 * Parses a stored value and returns the matching object from the drawer items, so later equals
	 * checks compare against that object. A null, unreadable or unmatched value gives the ALL
	 * marker. A name holding "::" splits into more than two parts and also gives ALL.
	 */
	private Object getAccountFromStoreable(String storeableAccount, List<LeftPanelItem> items) {
		if (storeableAccount != null) {
			String[] parts = storeableAccount.split("::");
			if ((parts != null) && (parts.length == 2)) {
				Object account = null;
				if (parts[0].equals("Long")) {
					account = Long.parseLong(parts[1]);
				} else if (parts[0].equals("String")) {
					account = parts[1];
				}
				if (account != null) {
					for (LeftPanelItem item : items) {
						Object itemAccount = item.getAccount();
						if (itemAccount.equals(account)) return(itemAccount);
					}
				}
			}
		}
		return(LeftPanelItem.SHOW_EVENTS_FOR_ALL_CONTACTS);
	}

	/**
	 * Starts a load only when none is running; a call during a load does nothing. Only the first
	 * call asks the loader to restore the saved account.
	 */
	private synchronized void loadContacts() {
		if (iContactsLoaderTask == null) {
			iContactsLoaderTask = new ContactsLoader(iFirstLoad);
			AsyncTaskUtilities.execute(iContactsLoaderTask);
			iFirstLoad = false;
		}
	}
	
	/**
	 * Only the current task clears the slot. The menu is rebuilt because search visibility depends
	 * on whether the list is empty.
	 */
	private synchronized void onContactsLoaded(AsyncTask task) {
		if (iContactsLoaderTask == task) {
			iContactsLoaderTask = null;
			invalidateOptionsMenu();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from either screen started here triggers a reload.
		if (resultCode == RESULT_OK) {
			loadContacts();
		}
	}
	
	@Override
	public void onContactRemoved(long contactId) {
		loadContacts();
	}
	
	/**
	 * Reports whether a MainActivity is between onResume and onPause.
	 */
	public static boolean isRunning() { return(iRunning); }
	
	/**
	 * A null or empty description becomes the "other" text. Events with a year use the format that
	 * also receives the years until the next iteration.
	 */
	public static String getEventDescription(Context context, Contact.Event event) {
		String description = event.getDescription();
		if ((description == null) || (description.isEmpty())) description = context.getString(R.string.other);
		return(context.getString(event.hasYear() ?
				R.string.date_and_description_with_years : R.string.date_and_description_without_years,
					description, event.getNextIteration(context), event.getYearsUntilNextIteration()));
	}

	private MainActivity getActivity() { return this; }
}
