/*
 * Keeps one shared indeterminate progress dialog for the whole app, tied to the activity that last
 * called show. show creates the dialog or only swaps its message, and hide closes it only for its
 * owning activity. Both are synchronized on the class and log failures rather than throwing them.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.contacteventsnotifier.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
	private static ProgressDialog iDialog = null;
	/**
	 * This is set in finally, so it records the calling activity even when creating the dialog
	 * failed.
	 */
	private static Activity iOwner = null;
	
	synchronized public static void show(Activity activity, String message, boolean cancelable) {
		try {
			if ((activity != null) && !activity.isFinishing()) {
				try {
					// A second show while a dialog is up only updates the message; the cancelable
					// flag of the first call stays. A dialog closed by the user, or left by a
					// destroyed screen, is replaced.
					if ((iDialog == null) || (! iDialog.isShowing()) || iOwner.isDestroyed()) {
						iDialog = new ProgressDialog(activity);
						iDialog.setIndeterminate(true);
						iDialog.setMessage(message);
						iDialog.setCancelable(cancelable);
						iDialog.show();
					} else iDialog.setMessage(message);
				} catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e);
				} finally { iOwner = activity; }
			}
		} catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
	}
	
	synchronized public static void show(Activity activity, String message) { show(activity, message, false); }
	synchronized public static void show(Activity activity, int message, boolean cancelable) { show(activity, activity.getString(message), cancelable); }
	synchronized public static void show(Activity activity, int message) { show(activity, message, false); }
	synchronized public static void show(Activity activity, boolean cancelable) { show(activity, R.string.loading, cancelable); }
	synchronized public static void show(Activity activity) { show(activity, false); }
	
	synchronized public static void hide(Activity activity) {
		try {
			// A call from any other activity leaves the dialog up. After the dismiss attempt, both
			// fields are cleared even if it threw, so the next show builds a new dialog.
			if ((iDialog != null) && iDialog.isShowing() && ((iOwner == activity) || (iOwner == null))) {
				try { iDialog.dismiss(); } catch(Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
				finally {
					iDialog = null;
					iOwner = null;
				}
			}
		} catch (Exception e) { LogUtilities.show(ProgressDialogViewer.class, e); }
	}
}
