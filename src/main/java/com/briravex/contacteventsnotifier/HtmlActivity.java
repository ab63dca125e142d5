/*
 * Shows a web page in a WebView with optional accept and cancel buttons and stores the user's
 * choice as a boolean preference. The show methods put the URL, the preference name, the button
 * texts and a terminate flag into the Intent, and onCreate loads the page and shows the buttons
 * only when a preference name is present. Accept stores true; cancel, and back or up once the page
 * history is used up, store false and terminate Main when the flag is set. Each button press ends
 * with finish.
 */
package com.briravex.contacteventsnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.ThemeUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);
		((WebView) findViewById(R.id.web_view)).setWebChromeClient(new WebChromeClient());
		((WebView) findViewById(R.id.web_view)).setBackgroundColor(Color.TRANSPARENT);
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
			// Links load into this same view, building the history that back and up walk through.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageCommitVisible (final WebView view, String url) {
				// On API 33 and up, dark theme is handled by algorithmic darkening. Older versions
				// set the body text colour through a script instead, turning JavaScript on only
				// for that call and restoring its previous setting once the call has run.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) view.getSettings().setAlgorithmicDarkeningAllowed(ThemeUtilities.isDarkThemeActive(getBaseContext()));
				else {
					final boolean javaScriptEnabled = view.getSettings().getJavaScriptEnabled();
					view.getSettings().setJavaScriptEnabled(true);
					view.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", ThemeUtilities.isDarkThemeActive(getBaseContext()) ? "white" : "black"), new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) { view.getSettings().setJavaScriptEnabled(javaScriptEnabled); }
					});
				}
			}
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		findViewById(R.id.accept_button).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		findViewById(R.id.cancel_button).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// The buttons appear only when a preference name was given; the URL-only show passes none.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.orange));
		// The result is OK however the activity closes; the choice itself goes into the
		// preference.
		setResult(RESULT_OK);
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
		// Once Main has been terminated, for example by a cancel with the terminate flag, this
		// screen closes when it comes back to the front.
		if (Main.getInstance().terminated()) finish();
		else AdsUtilities.resumeAds(this);
	}

	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the page history and counts as pressing cancel only when no
		// history is left.
		if (((WebView) findViewById(R.id.web_view)).canGoBack())
			((WebView) findViewById(R.id.web_view)).goBack();
		else onClick(findViewById(R.id.cancel_button));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			if (((WebView) findViewById(R.id.web_view)).canGoBack())
				((WebView) findViewById(R.id.web_view)).goBack();
			else onClick(findViewById(R.id.cancel_button));
		return true;
	}

	@Override
	public void onClick(View view) {
		// The preference named by the extra gets true only for the accept button, so cancel, back
		// and up all store false.
		ApplicationPreferences.putBoolean(this, getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), view.getId() == R.id.accept_button);
		// Main is terminated only when the flag was set and cancel was the button pressed.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (view.getId() == R.id.cancel_button))
			Main.getInstance().terminate();
		finish();
	}

	public static void show(Context context, String url, String preferenceName, String acceptText, String cancelText, boolean terminateIfCancelled) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(HtmlActivity.EXTRA_URL, url);
		intent.putExtra(HtmlActivity.EXTRA_PREFERENCE_NAME, preferenceName);
		intent.putExtra(HtmlActivity.EXTRA_ACCEPT_TEXT, acceptText);
		intent.putExtra(HtmlActivity.EXTRA_CANCEL_TEXT, cancelText);
		intent.putExtra(HtmlActivity.EXTRA_TERMINATE_IF_CANCELLED, terminateIfCancelled);
		// Starting an activity from a context that isn't an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Resolves both button texts from string resources and delegates.
	 */
	public static void show(Context context, String url, String preferenceName, int acceptTextResId, int cancelTextResId, boolean terminateIfCancelled) {
		show(context, url, preferenceName, context.getString(acceptTextResId), context.getString(cancelTextResId), terminateIfCancelled);
	}

	/**
	 * Overloads without the flag pass false, so cancelling never terminates Main.
	 */
	public static void show(Context context, String url, String preferenceName, int acceptTextResId, int cancelTextResId) {
		show(context, url, preferenceName, acceptTextResId, cancelTextResId, false);
	}

	public static void show(Context context, String url, String preferenceName, String acceptText, String cancelText) {
		show(context, url, preferenceName, acceptText, cancelText, false);
	}

	/**
	 * Only the URL is passed, so the buttons stay hidden.
	 */
	public static void show(Context context, String url) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(HtmlActivity.EXTRA_URL, url);
		if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
