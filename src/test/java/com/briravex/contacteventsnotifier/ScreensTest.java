package com.briravex.contacteventsnotifier;

import static com.briravex.contacteventsnotifier.TestSupport.behindCheck;
import static com.briravex.contacteventsnotifier.TestSupport.mainList;
import static com.briravex.contacteventsnotifier.TestSupport.phoneContacts;
import static com.briravex.contacteventsnotifier.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.briravex.dialogs.ProgressDialogViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;


/**
 * Behind the genuine-build check, each screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void mainActivityOpensWithToolbarDrawerAndList() throws Exception {
		behindCheck();
		phoneContacts().addContact("Bob", "bob@gmail.com");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> mainList(activity).getVisibility() == View.VISIBLE);
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).isShown());
		assertEquals(activity.getString(R.string.settings), ((TextView) activity.findViewById(R.id.settings).findViewById(R.id.title)).getText().toString());
		assertEquals(activity.getString(R.string.buy_it), ((TextView) activity.findViewById(R.id.buy_pro_version).findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_pro_version).getVisibility());
		assertEquals(2, mainList(activity).getAdapter().getCount());
		ListView accounts = activity.findViewById(R.id.left_panel).findViewById(R.id.list);
		assertEquals(1, accounts.getAdapter().getCount());
	}

	@Test
	public void settingsAndDisabledContactsScreensOpen() throws Exception {
		behindCheck();
		phoneContacts();
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertNotNull(((PreferencesActivity.PreferencesFragment) preferences.getFragmentManager().findFragmentById(android.R.id.list)).findPreference("notification_hour"));
		ManageDisabledUsersActivity disabled = Robolectric.buildActivity(ManageDisabledUsersActivity.class).setup().get();
		assertNotNull(disabled.getFragmentManager().findFragmentById(android.R.id.list));
	}

	@Test
	public void htmlActivityShowsItsPage() throws Exception {
		behindCheck();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class).putExtra(HtmlActivity.EXTRA_URL, "file:///android_asset/changelog.html");
		HtmlActivity activity = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/changelog.html", ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract((WebView) activity.findViewById(R.id.web_view))).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.buttons).getVisibility());
	}

	@Test
	public void theProgressShowsAgainOnceItsDialogOrScreenIsGone() throws Exception {
		behindCheck();
		ProgressDialogViewer.show(Robolectric.buildActivity(Activity.class).setup().get(), true);
		Dialog cancelled = ShadowDialog.getLatestDialog();
		cancelled.cancel();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		ProgressDialogViewer.show(second.get());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown != cancelled && shown.isShowing());
		// Its screen leaves while loading, and the next screen loads
		second.get().finish();
		second.pause().stop().destroy();
		ProgressDialogViewer.show(Robolectric.buildActivity(Activity.class).setup().get());
		assertTrue(ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
	}
}
