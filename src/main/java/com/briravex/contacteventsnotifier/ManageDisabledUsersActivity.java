/*
 * Shows the contacts for which alerts are switched off, and lets the user switch each one back on
 * by deleting its row. When the fragment is created, a background task gathers contacts from both
 * the device and the application's own store. It keeps those flagged as not displaying alerts,
 * sorts them, and adds one deletable preference row per contact. A delete click clears that
 * contact's flag and removes its row. A progress dialog covers the load, and the activity forwards
 * its lifecycle events to the ad helpers.
 */
package com.briravex.contacteventsnotifier;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.PreferenceWithDeleteImage;
import com.briravex.utilities.StatusBarUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManageDisabledUsersActivity extends AppCompatActivity {
	private PreferencesFragment iFragment;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
		// The fragment is placed into the android.R.id.list container of the preferences layout,
		// replacing anything already there.
		getFragmentManager().beginTransaction().replace(android.R.id.list, iFragment = new PreferencesFragment()).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is set to OK up front, so the caller receives it however the activity is
        // closed.
        setResult(RESULT_OK);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
    }
	
	@Override
	protected void onDestroy() {
    	AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	AdsUtilities.resumeAds(this);
    }
    
    @Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
    public void onBackPressed() {
        // Back first unwinds any fragment back-stack entries and closes the activity only when
        // none remain.
        if (getFragmentManager().getBackStackEntryCount() == 0) finish();
        else getFragmentManager().popBackStack();
}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, and the home arrow is routed through the same back handling as
        // the hardware key.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return true;
    }
	
	public static class PreferencesFragment extends PreferenceFragment implements PreferenceWithDeleteImage.OnPreferenceDeleteClickListener {
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.disabled_users);
	        // Rows are not in the XML resource; they are added later by the loader's
	        // onPostExecute.
	        AsyncTaskUtilities.execute(new PreferencesFragment.ContactsLoader());
	    }
	    
	    private class ContactsLoader extends AsyncTask<Void, Void, Void> {
	    	/**
	    	 * Filled only in doInBackground and read only in onPostExecute, which runs after it
	    	 * completes.
	    	 */
	    	private List<Contact> iContacts;
	    	
	    	public ContactsLoader() {
	    		super();
	    		iContacts = new ArrayList<Contact>();
	    	}
	    	
	    	private void loadContacts() {
				// Device contacts are gathered first and application contacts second; a null or
				// empty list from either source is simply skipped.
				List<Contact> contacts = DeviceContactsDriver.get(getActivity());
				if ((contacts != null) && (!contacts.isEmpty())) {
					for (Contact contact : contacts) {
	    				if (ApplicationPreferences.Contacts.isDontDisplayAlertsFromThisContactEnabled(getActivity(), contact)) iContacts.add(contact);
	    			}
				}
				contacts = ApplicationContactsDriver.get(getActivity());
				if ((contacts != null) && (!contacts.isEmpty())) {
					for (Contact contact : contacts) {
	    				if (ApplicationPreferences.Contacts.isDontDisplayAlertsFromThisContactEnabled(getActivity(), contact)) iContacts.add(contact);
	    			}
				}
				// A single sort after both passes interleaves the two sources by name rather than
				// keeping them grouped.
				Collections.sort(iContacts, new ContactListItemsComparator());
	    	}
	    	
	    	@Override
	    	protected void onPreExecute() {
	    		ProgressDialogViewer.show(getActivity());
	    	}
	    	
	    	@Override
	    	protected Void doInBackground(Void... params) {
	    		loadContacts();
	    		return null;
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Void result) {
	    		// The dialog is hidden before the isAdded check, so it is dismissed even when the
	    		// fragment has detached and the rows are dropped.
	    		ProgressDialogViewer.hide(getActivity());
	    		if (isAdded()) {
	    			for (Contact contact : iContacts) {
		    				PreferenceWithDeleteImage preference = new PreferenceWithDeleteImage(getActivity());
		    				preference.setTitle(contact.getName());
		    				preference.setSummary(contact.getAccountName());
			    			preference.setOnPreferenceDeleteClickListener(getFragment());
		    				getPreferenceScreen().addPreference(preference);
		    				// The Contact is kept as the row's tag so the delete handler can
		    				// recover which contact to re-enable.
		    				preference.setTag(contact);
		    		}
	    		}
	    	}
	    	
	    	// Sorts contacts by name, ignoring case; contacts without a name go last
	    	private class ContactListItemsComparator implements Comparator<Contact> {
	    		@Override
	    		public int compare(Contact first, Contact second) {
	    			String firstName = first.getName(), secondName = second.getName();
	    			// A null name compared with "anna" gives 1, so unnamed contacts sort after
	    			// named ones.
	    			if (firstName == null) return (secondName == null) ? 0 : 1;	
	    			if (secondName == null) return -1;
	    			return firstName.compareToIgnoreCase(secondName);
	    		}
	    	}
	    }

	    @Override
	    public void onPreferenceDeleteClick(Preference preference) {
	    	// The stored flag is cleared before the row is touched, so the change persists even if
	    	// the fragment is no longer attached.
	    	ApplicationPreferences.Contacts.setDontDisplayAlertsFromThisContact(getActivity(), (Contact) ((PreferenceWithDeleteImage) preference).getTag(), false);
	    	if (isAdded()) getPreferenceScreen().removePreference(preference);
	    }

		/**
		 * Called from the inner loader, where "this" would be the AsyncTask, so it hands back the
		 * enclosing fragment as the delete listener.
		 */
		private PreferencesFragment getFragment() {
			return(this);
		}
	}
}
