package com.briravex.contacteventsnotifier;

import static com.briravex.contacteventsnotifier.TestSupport.accept;
import static com.briravex.contacteventsnotifier.TestSupport.behindCheck;
import static com.briravex.contacteventsnotifier.TestSupport.idle;
import static com.briravex.contacteventsnotifier.TestSupport.phoneContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.billingclient.api.BillingClient;
import com.briravex.dialogs.SelectTimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The settings screen shows every preference with its summary and stores the notification choices.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	static PreferencesActivity.PreferencesFragment open() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
		return (PreferencesActivity.PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.list);
	}

	static AlertDialog click(PreferencesActivity.PreferencesFragment fragment, String key) {
		Preference preference = fragment.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String summary(PreferencesActivity.PreferencesFragment fragment, String key) {
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	@Test
	public void opensWithEveryPreferenceAndItsSummary() throws Exception {
		behindCheck();
		PreferencesActivity.PreferencesFragment fragment = open();
		for (String key : new String[] { "not_notified_accounts", "notification_days_left", "notification_hour", "manage_disabled_users", "local-backups-folder",
				"backup-app-data", "restore-app-data-from-local-backup", "free-software-licenses", "more-by-ryo-software", "user-data-policy", "changelog",
				"app_version", "debug-mode", "hide_disabled_users", "automatic-app-data-backup", "gray_disabled_users", "group-contact-events",
				"show-large-photo-for-contacts-that-has-events-in-the-near-future", "show-large-photo-for-contacts-that-do-not-has-events-in-the-near-future",
				"add-header-for-today-and-tomorrow-events" }) assertNotNull(key, fragment.findPreference(key));
		assertEquals("Every account is notified", summary(fragment, "not_notified_accounts"));
		assertEquals("Notify 7 days ahead", summary(fragment, "notification_days_left"));
		assertEquals(SelectTimeDialog.toPrintableTime(fragment.getActivity(), "09:00"), summary(fragment, "notification_hour"));
		assertEquals("No folder chosen", summary(fragment, "local-backups-folder"));
		assertEquals("1.0.0", summary(fragment, "app_version"));
	}

	@Test
	public void daysAheadAndHourAreStoredAndShown() throws Exception {
		behindCheck();
		PreferencesActivity.PreferencesFragment fragment = open();
		AlertDialog dialog = click(fragment, "notification_days_left");
		((NumberPicker) dialog.findViewById(R.id.value)).setValue(0);
		accept(dialog);
		assertEquals(0, ApplicationPreferences.getInteger(fragment.getActivity(), "notification_days_left", -1));
		assertEquals("Notify on the same day", summary(fragment, "notification_days_left"));
		dialog = click(fragment, "notification_days_left");
		((NumberPicker) dialog.findViewById(R.id.value)).setValue(3);
		accept(dialog);
		assertEquals("Notify 3 days ahead", summary(fragment, "notification_days_left"));

		dialog = click(fragment, "notification_hour");
		((TimePicker) dialog.findViewById(R.id.time)).setHour(18);
		((TimePicker) dialog.findViewById(R.id.time)).setMinute(30);
		accept(dialog);
		assertEquals("18:30", ApplicationPreferences.getString(fragment.getActivity(), "notification_hour", null));
		assertEquals(SelectTimeDialog.toPrintableTime(fragment.getActivity(), "18:30"), summary(fragment, "notification_hour"));
	}

	@Test
	public void notNotifiedAccountsArePro() throws Exception {
		Main main = behindCheck();
		phoneContacts().addContact("Ann", "a@gmail.com");
		PreferencesActivity.PreferencesFragment fragment = open();
		AlertDialog dialog = click(fragment, "not_notified_accounts");
		assertEquals(main.getString(R.string.is_a_pro_feature), ((TextView) dialog.findViewById(R.id.description)).getText().toString());

		BillingClient.completePurchase(main.getPackageName() + ".pro");
		idle();
		dialog = click(fragment, "not_notified_accounts");
		ListView accounts = dialog.findViewById(R.id.list);
		assertEquals(2, accounts.getAdapter().getCount());
		accounts.getAdapter().getView(0, null, accounts).performClick();
		// Its own box, tapped off and on: nothing chosen can't be accepted
		android.widget.CheckBox box = accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.check);
		box.performClick();
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		box.performClick();
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		accept(dialog);
		assertEquals(Collections.singleton("a@gmail.com"), ApplicationPreferences.getStrings(main, "not_notified_accounts", null));
		assertEquals("Not notified: a@gmail.com", summary(fragment, "not_notified_accounts"));
	}
}
