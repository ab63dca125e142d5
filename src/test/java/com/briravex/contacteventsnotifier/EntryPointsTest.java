/*
 * Covers the app's entry points under Robolectric: the permission result at start, the purchase
 * flow and what it unlocks, the registration dialog reached by tapping the version preference,
 * HtmlActivity storing a yes-or-no answer, and account photos in the left panel. Each test calls
 * behindCheck first, and most add the fake phone contacts. The tests then drive screens through
 * their views and the billing test hook.
 */
package com.briravex.contacteventsnotifier;

import static com.briravex.contacteventsnotifier.MainActivityContactsTest.start;
import static com.briravex.contacteventsnotifier.PreferencesTest.click;
import static com.briravex.contacteventsnotifier.TestSupport.accept;
import static com.briravex.contacteventsnotifier.TestSupport.behindCheck;
import static com.briravex.contacteventsnotifier.TestSupport.idle;
import static com.briravex.contacteventsnotifier.TestSupport.phoneContacts;
import static com.briravex.contacteventsnotifier.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.briravex.utilities.AdsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start's permissions, buying the pro version, registration, HtmlActivity's answers and the
 * accounts' photos.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	/**
	 * Text of the description view in the most recently shown dialog, where the app's message
	 * dialogs checked here put their text.
	 */
	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description)).getText().toString();
	}

	@Test
	public void refusingTheMandatoryPermissionsEndsInThePermissionsDialog() throws Exception {
		Main main = behindCheck();
		phoneContacts();
		MainActivity activity = start();
		int denied = PackageManager.PERMISSION_DENIED;
		// The result arrives with request code 104 and every one of the three permissions denied;
		// the not-all-granted dialog must follow.
		activity.onRequestPermissionsResult(104, new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS },
				new int[] { denied, denied, denied });
		assertEquals(main.getString(R.string.not_all_required_permissions_has_been_granted), dialogText());
	}

	@Test
	public void buyingReachesTheStoreWhichAnswersUnpaidUntilATestBuys() throws Exception {
		Main main = behindCheck();
		phoneContacts();
		// The consent step of the start (it recreates the screen once ads may be requested)
		AdsUtilities.showCookiesConsentDialogIfNeeded(start());
		idle();
		MainActivity activity = start();
		// An interstitial that found no ad asks again on a refresh (the store answers later, from the looper)
		AdsUtilities.AdInterstitial interstitial = AdsUtilities.loadInterstitialAd(activity);
		idle();
		AdsUtilities.refreshInterstitialAd(interstitial);
		// The refresh leaves work queued on the main looper, and this is checked before anything
		// runs the looper further.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// The time is reset to 0 so the test can tell when the buy button's license check has run:
		// the check writes a non-zero time.
		ApplicationPreferences.putLong(main, "last-license-verification-time", 0);
		activity.findViewById(R.id.buy_pro_version).performClick();
		waitFor(() -> ApplicationPreferences.getLong(main, "last-license-verification-time", 0) != 0);
		// Without a test purchase the check reports unpaid. Ads and the buy button stay visible,
		// and a pro preference opens the pro-feature dialog.
		assertFalse(main.hasPayedFor());
		MainActivity unpaid = start();
		assertEquals(View.VISIBLE, unpaid.findViewById(R.id.ads_container).getVisibility());
		assertEquals(View.VISIBLE, unpaid.findViewById(R.id.buy_pro_version).getVisibility());
		click((PreferencesActivity.PreferencesFragment) Robolectric.buildActivity(PreferencesActivity.class).setup().get().getFragmentManager().findFragmentById(android.R.id.list), "backup-app-data");
		assertEquals(main.getString(R.string.is_a_pro_feature), dialogText());

		// After the purchase and an idle looper, the screen already open hides its buy button, and
		// a newly started one hides its ads.
		BillingClient.completePurchase(main.getPackageName() + ".pro");
		idle();
		assertEquals(View.GONE, unpaid.findViewById(R.id.buy_pro_version).getVisibility());
		assertEquals(View.GONE, start().findViewById(R.id.ads_container).getVisibility());
	}

	@Test
	public void aRegistrationKeyIsStoredAndRefused() throws Exception {
		Main main = behindCheck();
		// Used by touch, as on a phone
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		shadowOf(AccountManager.get(main)).addAccount(new Account("ann@gmail.com", "com.google"));
		PreferencesActivity.PreferencesFragment fragment = (PreferencesActivity.PreferencesFragment) Robolectric.buildActivity(PreferencesActivity.class).setup().get()
				.getFragmentManager().findFragmentById(android.R.id.list);
		// Seven taps in all open the registration dialog; the count check shows that the seventh
		// tap added exactly one dialog.
		for (int i = 0; i < 6; i++) click(fragment, "app_version");
		int shown = ShadowDialog.getShownDialogs().size();
		AlertDialog dialog = click(fragment, "app_version");
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		((EditText) dialog.findViewById(R.id.text)).setText("ABCDEF");
		// An invalid key is still stored together with the device's account. The refusal shows as
		// a toast, the dialog stays open and pro features stay locked.
		accept(dialog);
		assertEquals(main.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("ABCDEF", ApplicationPreferences.getString(main, "pro-key", null));
		assertEquals("ann@gmail.com", ApplicationPreferences.getString(main, "pro-account", null));
		assertFalse(main.canUseProFeatures());
		// Closed while none of its fields has the focus
		dialog.getCurrentFocus().clearFocus();
		dialog.dismiss();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Opens the changelog through HtmlActivity.show, builds the activity from the intent it
	 * started, presses the given button and returns the stored answer. The activity must finish on
	 * either button.
	 */
	private static boolean answer(Main main, int button) throws Exception {
		HtmlActivity.show(main, "file:///android_asset/changelog.html", "accepted-terms", "Yes", "No");
		Intent intent = shadowOf(main).getNextStartedActivity();
		HtmlActivity activity = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		assertEquals("Yes", ((TextView) activity.findViewById(R.id.accept_button)).getText().toString());
		activity.findViewById(button).performClick();
		assertTrue(activity.isFinishing());
		return ApplicationPreferences.getBoolean(main, "accepted-terms", false);
	}

	@Test
	public void htmlActivityStoresTheAnswerUnderItsPreference() throws Exception {
		Main main = behindCheck();
		// Accept stores true and cancel stores false under the same key, so the second call also
		// shows that cancel overwrites an earlier yes.
		assertTrue(answer(main, R.id.accept_button));
		assertFalse(answer(main, R.id.cancel_button));
	}

	@Test
	public void aPhotoStoredForAGmailAccountShowsInTheLeftPanel() throws Exception {
		Main main = behindCheck();
		phoneContacts().addContact("Ann", "ann@gmail.com");
		// A 7x7 PNG is written to the photos file the left panel reads for the added account, so a
		// bitmap width of 7 identifies it in the icon.
		File photo = new File(main.getFilesDir(), "photos/ann");
		photo.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(photo)) {
			Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		MainActivity activity = start();
		ListView accounts = activity.findViewById(R.id.left_panel).findViewById(R.id.list);
		// The first getView lets the row request its photo. The wait then rebuilds the row until
		// its icon holds the decoded bitmap.
		accounts.getAdapter().getView(0, null, accounts);
		waitFor(() -> {
			ImageView icon = accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.icon);
			return (icon.getDrawable() instanceof BitmapDrawable) && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 7;
		});
	}
}
