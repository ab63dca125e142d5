/*
 * Edits one app-owned contact in memory and writes it to the database only when Save is pressed.
 * onCreate loads the contact named by the intent, or starts an unsaved one, and fills the name
 * field and the events list. Tapping a row or the add button opens a date dialog whose accept
 * handler replaces or appends an event, and a row's icon removes its event. Every change to the
 * events goes through iContact and is followed by showEvents, which rebuilds the adapter from it.
 * The static deleteContact lets other screens delete a contact after a confirmation.
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.StatusBarUtilities;

/**
 * Adds or edits one of the app's own contacts (long extra "contact": its row id): its name and its
 * events. Saving needs a name and finishes with RESULT_OK.
 */
public class ApplicationContactEditionActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {
	public static final String EXTRA_CONTACT = "contact";

	/**
	 * Called by deleteContact only after the database delete succeeded, with the removed row id.
	 */
	public interface ApplicationContactRemovedListener {
		void onContactRemoved(long contactId);
	}

	/**
	 * Working copy edited by the screen; for a new contact its identifier stays ROW_ID_ERROR until
	 * save inserts it.
	 */
	private ApplicationContactsDriver.ApplicationContact iContact;
	private EditText iNameView;
	/**
	 * Mirrors iContact's events in their sorted order; showEvents refills it instead of the
	 * adapter being edited directly.
	 */
	private ArrayAdapter<Contact.Event> iEventsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_contact_edition_activity);
		// Only read when the extra is present; a row id with no stored contact, or a failed read,
		// leaves iContact null.
		if (getIntent().hasExtra(EXTRA_CONTACT)) iContact = ApplicationContactsDriver.get(this, getIntent().getLongExtra(EXTRA_CONTACT, EnhancedDatabase.ROW_ID_ERROR));
		// Falls back to a blank, unsaved contact, so a missing extra and a failed load both open
		// the screen in add mode.
		if (iContact == null) iContact = new ApplicationContactsDriver.ApplicationContact(EnhancedDatabase.ROW_ID_ERROR, "");
		iNameView = findViewById(R.id.name);
		iNameView.setText(iContact.getName());
		iNameView.addTextChangedListener(this);
		// The layout id 0 is never used because getView inflates its own row layout.
		iEventsAdapter = new ArrayAdapter<Contact.Event>(this, 0) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.application_contact_event_item, parent, false);
				Contact.Event event = getItem(position);
				((TextView) view.findViewById(R.id.description)).setText(getString(R.string.event_description_with_days_left, event.getDescription(), event.getDate(getContext())));
				// The tag carries the row's event so onClick can remove exactly that object from
				// iContact.
				view.findViewById(R.id.icon).setTag(event);
				view.findViewById(R.id.icon).setOnClickListener(ApplicationContactEditionActivity.this);
				return view;
			}
		};
		((ListView) findViewById(R.id.list)).setAdapter(iEventsAdapter);
		((ListView) findViewById(R.id.list)).setOnItemClickListener(this);
		findViewById(R.id.add_event).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		showEvents();
		// Run once here because the text watcher fires only on later edits; an empty or blank name
		// starts with Save disabled.
		updateSaveButton();
		setTitle(R.string.app_contacts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) finish();
		// Consumes every menu item, not only Up.
		return true;
	}

	private void showEvents() {
		iEventsAdapter.clear();
		for (int i = 0; i < iContact.eventsCount(); i++) iEventsAdapter.add(iContact.getEvent(i));
	}

	/**
	 * Edits the event, or adds one when event is null.
	 */
	private void editEvent(final Contact.Event event) {
		// Stays 0 for a new event; an existing event passes its stored date to the dialog.
		long date = 0;
		if (event != null) {
			// The cast holds because an app contact's events are built as ApplicationEvent, both
			// when loaded and when added here.
			ApplicationContactsDriver.ApplicationEvent applicationEvent = (ApplicationContactsDriver.ApplicationEvent) event;
			date = DateTimeUtilities.getDateFromParts(applicationEvent.getYear(), applicationEvent.getMonth(), applicationEvent.getDay());
		}
		ContactDateEditionDialog dialog = new ContactDateEditionDialog(this, (event == null) ? null : event.getDescription(), date);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				ContactDateEditionDialog dialog = (ContactDateEditionDialog) d;
				// Editing is remove-then-add: the old object leaves the list, and addEvent inserts
				// the new one and re-sorts by next occurrence.
				if (event != null) iContact.removeEvent(event);
				iContact.addEvent(new ApplicationContactsDriver.ApplicationEvent(dialog.getText(), dialog.getYear(), dialog.getMonth(), dialog.getDay()));
				// The list is rebuilt only on accept; Cancel has a null listener and leaves
				// iContact untouched.
				showEvents();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.add_event) {
			editEvent(null);
		} else if (view.getId() == R.id.icon) {
			// Removes in memory only; the stored events change when the contact is saved.
			iContact.removeEvent((Contact.Event) view.getTag());
			showEvents();
		} else if (view.getId() == R.id.save) {
			// Trimmed so surrounding spaces are not stored; Save is disabled while the trimmed
			// name is empty, so the name saved here has text.
			iContact.setName(iNameView.getText().toString().trim());
			// On failure the screen stays open with its edits, so the user can retry.
			if (ApplicationContactsDriver.save(this, iContact)) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		editEvent(iEventsAdapter.getItem(position));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Re-evaluated on every change, so Save follows the field's trimmed content.
		updateSaveButton();
	}

	/**
	 * A contact can't be saved without a name.
	 */
	private void updateSaveButton() {
		findViewById(R.id.save).setEnabled(!iNameView.getText().toString().trim().isEmpty());
	}

	@Override
	public void afterTextChanged(Editable s) {}

	/**
	 * Asks first, then deletes the contact with its events and tells the listener.
	 */
	public static void deleteContact(final Activity activity, final ApplicationContactsDriver.ApplicationContact contact, final ApplicationContactRemovedListener listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.delete_contact_confirmation, contact.getName()));
		dialog.setTitle(R.string.warning);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// If the delete fails, the listener is not called and the dialog simply closes.
				if (ApplicationContactsDriver.delete(activity, contact.getIdentifier())) listener.onContactRemoved(contact.getIdentifier());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
}
