/*
 * Shows a URL in a WebView inside a themed alert dialog. init inflates the layout, loads the page
 * and installs a client. That client hands http and https links to another app and loads any other
 * link in place. It also recolours the body text for the current theme whenever a page becomes
 * visible. The back key walks back through the WebView history before it closes the dialog.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.ThemeUtilities;

public class HtmlViewerDialog extends AlertDialog {
	private WebView iWebView;
	
	private HtmlViewerDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtilities.isDarkThemeActive(context) ? Color.DKGRAY : Color.WHITE));
        }
	}
	
	public HtmlViewerDialog(Context context, String url) {
		this(context);
		init(url);
	}
	
	public void init(String url) {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer, null, false);
		iWebView = (WebView) view.findViewById(R.id.web_view);
	    // Transparent so that the window background chosen in the private constructor shows
	    // through the page.
	    iWebView.setBackgroundColor(Color.TRANSPARENT);
	    iWebView.loadUrl(url);
	    iWebView.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		if (url.startsWith("http://") || url.startsWith("https://")) {
	    			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	    		} else {
	    			view.loadUrl(url);
	    		}
				// Returning true tells the WebView that both branches handled the navigation
				// themselves.
				return(true);
	    	}
	    	@Override
	    	public void onPageCommitVisible(final WebView view, String url) {
	    		// JavaScript is switched on only for this one injected call that sets the text
	    		// colour for the theme, and put back to its previous state once the call has run.
	    		final boolean enabled = view.getSettings().getJavaScriptEnabled();
	    		view.getSettings().setJavaScriptEnabled(true);
	    		// White text in dark theme and black otherwise keeps the page readable on the
	    		// dialog's dark grey or white background.
	    		view.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", ThemeUtilities.isDarkThemeActive(getContext()) ? "white" : "black"), new ValueCallback<String>() {
	    			@Override
	    			public void onReceiveValue(String value) { view.getSettings().setJavaScriptEnabled(enabled); }
	    		});
	    	}
	    });
		setView(view);
	}
	
	@Override
	public void onBackPressed() {
		// When no history is left, default handling cancels the dialog.
		if (iWebView.canGoBack()) iWebView.goBack();
		else super.onBackPressed();
	}
}
