/*
 * Sets up the app process on start: preferences, the database, logging, exact alarms, the purchase
 * observer, notification channels and a receiver for restored backups. Activities call
 * checkRunnable, which goes through its gates one at a time: signature check, cookie consent,
 * runtime permissions, the exact-alarm permission, then the changelog. A gate that shows a dialog
 * ends that pass, and only a pass through every gate is cached as runnable. Pro status joins the
 * purchase observer with PromoCodeVerifier, which decrypts a stored key, matches it against device
 * accounts and caches the answers until they are cleared.
 */
package com.briravex.contacteventsnotifier;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.RSA;

import java.util.ArrayList;
import java.util.List;

public class Main extends Application {
	private static final String TAG = "ContactEventsNotifier";
	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq9sOwv5v3nJDKaZTh9TaXTJgrBOKHhHy5DtBn9/1LBjbjqjurRHojjdrRT38S6MCwIPFaCsGarG2z/6ACL2y0uhdaURfY7U6CGDbPdRsfr/Vlw996W0eq5xZ1TIltBC+WCXj59QBByDksU4dXI8aZ/5rL4qGfLCA1MdRAAs2aYSLtQlA09TQwJq4TYRb2K1O4lEBSbujnDYYfmqwv5fxVDzcb3KYWCHofBbI/7zrb654oZn+iBAWCbTFK8TOTQD83MMwTkRIPb+CdK7aMtFpfLEe/sxWUfaAYMLxuG9q/W1jZ21lCKSEP38+g6iGz6AEb8JnMK5Xt3nZZx6ExDvaewIDAQAB";
	/**
	 * Preference key that holds the app version whose changelog was last recorded; checkRunnable
	 * compares it with R.string.app_version.
	 */
	private static final String LAST_SHOWED_CHANGELOG_KEY = "last-showed-changelog";

	// Hash codes of the signing certificates accepted as genuine builds
	private static final int[] VALID_SIGNS = { 90925382, 971007396 };

	/**
	 * Passed to the permission request and checked in onRequestPermissionsResult, which returns
	 * false for any other code.
	 */
	private static final int REQUEST_PERMISSIONS = 104;

	/**
	 * Chosen once, when the class loads: API 33 and up adds POST_NOTIFICATIONS, and API 28 and up
	 * adds FOREGROUND_SERVICE.
	 */
	private static final String[] REQUESTED_PERMISSIONS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
			new String[] {
					Manifest.permission.GET_ACCOUNTS,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA,
					Manifest.permission.FOREGROUND_SERVICE,
					Manifest.permission.POST_NOTIFICATIONS } : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
			new String[] {
					Manifest.permission.GET_ACCOUNTS,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA,
					Manifest.permission.FOREGROUND_SERVICE,
			} : new String[] {
					Manifest.permission.GET_ACCOUNTS,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA };
	/**
	 * Subset whose refusal brings up the exit dialog; notifications become mandatory from API 33.
	 */
	private static final String[] MANDATORY_PERMISSIONS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
			new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS } :
			new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS };

	/**
	 * Channel IDs registered in createNotificationsChannels; public so other classes can post to
	 * these channels.
	 */
	public static final String BACKGROUND_SERVICE_NOTIFICATION_CHANNEL = "background-service";
	public static final String NOTIFICATION_GROUP_NOTIFICATION_CHANNEL = "notification-group";
	public static final String NOTIFICATION_EVENT_NOTIFICATION_CHANNEL = "notification-event";
	public static final String BACKUP_APP_DATA_NOTIFICATION_CHANNEL = "backup-app-data";

	/**
	 * Null until onCreate runs, so getInstance and showPremiumFeatureDialog depend on the
	 * Application having been created.
	 */
	private static Main iInstance = null;

	private InAppPurchaseObserver iInAppPurchaseObserver;
	private PromoCodeVerifier iPromoCodeVerifier;
	/**
	 * Set once every gate in checkRunnable has passed, and never reset in this class.
	 */
	private boolean iRunnableChecked = false;
	/**
	 * This flag and the next keep their prompt from starting again while the process lives.
	 */
	private boolean iPermissionsRequested = false;
	private boolean iScheduleExactAlarmsPermissionRequested = false;
	/**
	 * Set by terminate; after that, checkRunnable finishes the calling activity and kills the
	 * process.
	 */
	private boolean iTerminated = false;

	public Main() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so code reached from the rest of the setup can already call getInstance.
		iInstance = this;
		LogUtilities.setTag(TAG);
		iPromoCodeVerifier = new PromoCodeVerifier();
		iPromoCodeVerifier.loadAccountsData();
		// Must come before initializeLog, which reads the "debug-mode" preference.
		ApplicationPreferences.initialize(this);
		EnhancedDatabase.initialize(this);
		EnhancedAlarmsReceiver.setExactAlarms(true);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		LogUtilities.show(this, String.format("Application started (version is %s, Android version is %d)", getString(R.string.app_version), Build.VERSION.SDK_INT));
		initializeLog();
		createNotificationsChannels();
		// When a backup restore is broadcast, cached registration answers are dropped, so the
		// restored key is checked again.
		new EnhancedBroadcastReceiver(this) {
			@Override
			public void onReceive(Context context, Intent intent) { onBackupRestored(); }
		}.enable(new String[] { BackupAppDataAsyncTask.ACTION_BACKUP_RESTORED });
	}

	public void initializeLog() {
		// Strict when the debug-mode preference is on or the version name ends in "-debug"; the
		// non-short-circuit | evaluates both sides.
		final boolean strict = ApplicationPreferences.getBoolean(this, "debug-mode", false) | isDebugRelease(this);
		// From API 29 on, the storage permission is not checked; below that,
		// WRITE_EXTERNAL_STORAGE must already be granted.
		final boolean canWriteToSdCard = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || PermissionUtilities.permissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Full logging and file output need both flags; for example, a debug build on API 28
		// without storage permission logs only errors. Calling this again recomputes the level
		// from the current preference and permission.
		LogUtilities.initialize(this, (strict & canWriteToSdCard) ? LogUtilities.DEBUG_ALL : LogUtilities.DEBUG_ERRORS, strict & canWriteToSdCard);
	}

	private void createNotificationsChannels() {
		// Channels exist only from API 26; earlier versions skip this and have no channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel;

			// Silent, with no vibration, at minimum importance.
			channel = new NotificationChannel(BACKGROUND_SERVICE_NOTIFICATION_CHANNEL, getString(R.string.notification_channel_background_service), NotificationManager.IMPORTANCE_MIN);
			channel.setSound(null, null);
			channel.setVibrationPattern(null);
			notificationManager.createNotificationChannel(channel);

			channel = new NotificationChannel(NOTIFICATION_GROUP_NOTIFICATION_CHANNEL, getString(R.string.notification_channel_notification_group), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);

			// Sound is turned off, but unlike the background channel the vibration pattern is left
			// as it is.
			channel = new NotificationChannel(NOTIFICATION_EVENT_NOTIFICATION_CHANNEL, getString(R.string.notification_channel_notification_event), NotificationManager.IMPORTANCE_MIN);
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);

			channel = new NotificationChannel(BACKUP_APP_DATA_NOTIFICATION_CHANNEL, getString(R.string.notification_channel_backup_app_data), NotificationManager.IMPORTANCE_MIN);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void showChangelog(final Activity activity) {
		// The version is stored before the dialog appears, so each version's changelog shows once
		// even if the dialog is dismissed.
		ApplicationPreferences.putString(activity, LAST_SHOWED_CHANGELOG_KEY, getString(R.string.app_version));
		final HtmlViewerDialog dialog = new HtmlViewerDialog(activity, "file:///android_asset/changelog.html");
		dialog.setTitle(R.string.changelog);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener)null);
		dialog.show();
	}

	/**
	 * Returns true when the hashCode of any signing certificate equals an entry in VALID_SIGNS.
	 * Null signatures give false, and !result stops the inner scan after a match.
	 */
	private boolean testSignatures() {
		boolean result = false;
		Signature[] signatures = PackageManagerUtilities.getSignature(this, getPackageName());
		if (signatures != null) for (Signature signature : signatures)
			for (int i = 0; !result && (i < VALID_SIGNS.length); i++)
				if (signature.hashCode() == VALID_SIGNS[i]) result = true;
		return result;
	}

	private void showEndDialog(final Activity activity, final String text) {
		final ShowMessageDialog dialog = new ShowMessageDialog(activity, text);
		dialog.setTitle(R.string.error);
		// Not cancelable, so the only way out is the exit button, which finishes the activity and
		// kills the process.
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.exit_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				activity.finish();
				terminate(true);
			}
		});
		dialog.show();
	}

	private boolean requestForScheduleExactAlarms(final Activity activity) {
		// Only on API 34 and up, and at most once per process.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (!iScheduleExactAlarmsPermissionRequested)) {
			final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (! alarmManager.canScheduleExactAlarms()) {
				final ShowMessageDialog dialog = new ShowMessageDialog(activity, getString(R.string.requires_schedule_exact_alarms_permission));
				dialog.setTitle(R.string.information);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
				// Set even if the user then cancels, so the next pass goes on to the changelog
				// without asking again.
				iScheduleExactAlarmsPermissionRequested = true;
				// True tells checkRunnable that a dialog is open and this pass must stop.
				return true;
			}
		}
		return false;
	}

	/**
	 * Each empty branch is a gate that returned true because a dialog or request is pending. The
	 * result stays false, and the activity has to call again later to reach the next gate. A
	 * signature failure also leaves it false while the exit dialog is shown.
	 */
	public boolean checkRunnable(Activity activity) {
		if (iTerminated) {
			activity.finish();
			terminate(true);
			return false;
		} else {
			if (! iRunnableChecked) {
				if (! testSignatures()) {
					showEndDialog(activity, activity.getString(R.string.invalid_app_signature));
				} else if (AdsUtilities.showCookiesConsentDialogIfNeeded(activity)) {
				} else if (requestPermissions(activity)) {
				} else if (requestForScheduleExactAlarms(activity)) {
				} else {
					final String changelogVersion = ApplicationPreferences.getString(this, LAST_SHOWED_CHANGELOG_KEY, null);
					// First run, with no stored version: the current version is recorded without
					// showing the changelog. After an upgrade the versions differ and the
					// changelog is shown.
					if (changelogVersion == null) {
						ApplicationPreferences.putString(activity, LAST_SHOWED_CHANGELOG_KEY, getString(R.string.app_version));
					} else if (! changelogVersion.equals(getString(R.string.app_version))) {
						showChangelog(activity);
					}
					// From now on, every call skips all gates and returns true.
					iRunnableChecked = true;
				}
			}
		}
		return iRunnableChecked;
	}

	public boolean isRunnableChecked() { return iRunnableChecked; }

	private void terminate(boolean kill) {
		// iTerminated is set in finally, so the flag is raised even when killProcess throws.
		try {
			if (kill) {
				try {
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) { LogUtilities.show(this, e); }
			}
		} finally { iTerminated = true; }
	}

	/**
	 * Only marks the app as terminated; the process ends at the next checkRunnable call.
	 */
	public void terminate() { terminate(false); }

	public boolean terminated() { return iTerminated; }

	/**
	 * Either a full promo registration or a purchase reported by the observer counts as paid.
	 */
	public boolean hasPayedFor() {
		return iPromoCodeVerifier.isFullRegistered() || iInAppPurchaseObserver.hasPayedFor();
	}

	/**
	 * A small registration alone still shows ads, since it doesn't make hasPayedFor true.
	 */
	public boolean isShowingAds() { return ! hasPayedFor(); }

	/**
	 * Unlike hasPayedFor, a small (any-account) promo registration also unlocks pro features.
	 */
	public boolean canUseProFeatures() {
		if (hasPayedFor()) return true;
		if (iPromoCodeVerifier.isSmallRegistered()) return true;
		return false;
	}

	public void clearRegistrationData() {
		iPromoCodeVerifier.clear();
	}

	public String[] getRegistrationAvailableAccounts() {
		return iPromoCodeVerifier.getAccounts();
	}

	public boolean isRegistrationKeyValid() {
		// Reloads the accounts and drops cached answers, so the key stored now is checked afresh.
		iPromoCodeVerifier.clear();
		if (iPromoCodeVerifier.isFullRegistered()) {
			return true;
		} else if (iPromoCodeVerifier.isSmallRegistered()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Static so callers with no Main reference can use it; the buy button reaches billing through
	 * getInstance.
	 */
	public static void showPremiumFeatureDialog(final Activity activity, final String message) {
		final ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(R.string.information);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.buy_it),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						getInstance().buyProVersion(activity);
					}
        });
		dialog.show();
	}

	public static void showPremiumFeatureDialog(final Activity activity) {
		showPremiumFeatureDialog(activity, activity.getString(R.string.is_a_pro_feature));
	}

	public boolean canBuyProVersion() {
		return iInAppPurchaseObserver.isBillingSupported();
	}

	public void buyProVersion(final Activity activity) {
		iInAppPurchaseObserver.buyProVersion(activity);
	}

	public boolean requestPermissions(final Activity activity) {
		// The result of PermissionUtilities.requestPermissions is stored as well as returned. Once
		// it has been true, calls return false without asking again; while it is false, each call
		// asks again.
		if (! iPermissionsRequested) return iPermissionsRequested = PermissionUtilities.requestPermissions(activity, REQUESTED_PERMISSIONS, REQUEST_PERMISSIONS);
		return false;
	}

	/**
	 * True only for REQUEST_PERMISSIONS when every permission in MANDATORY_PERMISSIONS was
	 * granted; otherwise the exit dialog is shown.
	 */
	public boolean onRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
		boolean result = false;
		if (requestCode == REQUEST_PERMISSIONS) {
			if (PermissionUtilities.permissionsGranted(permissions, MANDATORY_PERMISSIONS, grantResults)) {
				result = true;
			} else {
				showEndDialog(activity, activity.getString(R.string.not_all_required_permissions_has_been_granted));
				// GET_ACCOUNTS may have just been granted even though another mandatory permission
				// was refused. The account list is filled then, but only if it is still empty.
				if (PermissionUtilities.permissionGranted(Manifest.permission.GET_ACCOUNTS, permissions, grantResults)) {
					iPromoCodeVerifier.loadAccountsDataIfNotReadBefore();
				}
			}
		}
		return result;
	}

	/**
	 * A null event runs both the backup and the main service. The backup action runs only the
	 * backup, and any other event name starts only the main service.
	 */
	public static void onNotNotifiedAlarm(Context context, String event, long timestamp) {
		if (event == null) {
			LogUtilities.show(Main.class, "Trying to execute all background services");
			BackupAppDataService.run(context, false);
			MainService.startService(context);
		} else {
			LogUtilities.show(Main.class, String.format("Received event '%s'", event));
			if (BackupAppDataService.ACTION_BACKUP_APP_DATA.equals(event)) {
				BackupAppDataService.run(context, false);
			} else {
				MainService.startService(context);
			}
		}
	}

	public void onBackupRestored() {
		// Only the cached answers are reset; the account list is kept, and the next check reads
		// the restored key.
		iPromoCodeVerifier.iFullRegistrationVerified = iPromoCodeVerifier.iSmallRegistrationVerified = false;
	}

	public static boolean isDebugRelease(Context context) {
		// For example, a version string of "2.1-debug" counts as a debug release.
		return (context.getString(R.string.app_version).endsWith("-debug"));
	}

	public static Main getInstance() {
		return iInstance;
	}

	/**
	 * Inner class so it can reach Main.this for the context, resources and package name.
	 */
	private class PromoCodeVerifier {
		public static final String ACCOUNT_TYPE_GOOGLE = "com.google";

		/**
		 * A package field of "*" matches any package, and an account field of "*" is what
		 * isSmallRegistered looks for.
		 */
		private static final String ACCEPT_ALL_PACKAGES_MODIFIER = "*";
		private static final String ACCEPT_ALL_ACCOUNTS_MODIFIER = "*";

		/**
		 * Names of accounts of type "com.google", filled by loadAccountsData. A full registration
		 * needs the stored pro-account to be in this list.
		 */
		private final List<String> iAccounts = new ArrayList<>();
		/**
		 * Each result is meaningful only once its Verified flag is true; clear and
		 * onBackupRestored drop the flags.
		 */
		private boolean iFullRegistered, iFullRegistrationVerified = false;
		private boolean iSmallRegistered, iSmallRegistrationVerified = false;

		private void loadAccountsData() {
			try {
				// Cleared first so the list shows the current accounts. Any exception is logged,
				// leaving the list empty or partly filled.
				iAccounts.clear();
				AccountManager accountManager = AccountManager.get(Main.this.getBaseContext());
				Account[] accounts = accountManager.getAccounts();
				if (accounts != null)
					for (Account account : accounts)
						if (account.type.equals(ACCOUNT_TYPE_GOOGLE)) iAccounts.add(account.name);
			} catch(Exception e) { LogUtilities.show(this, e); }
		}

		private void loadAccountsDataIfNotReadBefore() {
			if (iAccounts.isEmpty()) loadAccountsData();
		}

		private String decodeKey(String key) {
			try {
				// Decrypts the trimmed key with the private key read from the raw resource. A null
				// key or any exception gives null.
				if (key != null) return RSA.rsaDecrypt(RSA.readPrivateKeyFromFile(Main.this.getResources().openRawResource(R.raw.promo_codes_key)), key.trim());
			} catch (Exception e) { LogUtilities.show(this, e); }
			return null;
		}

		// The decoded key has the form "package,account,time"
		protected String isRegistered(String[] accounts) {
			String registrationKey = ApplicationPreferences.getString(Main.this.getBaseContext(), "pro-key", null);
			if (registrationKey != null) {
				String decoded = decodeKey(registrationKey);
				if (decoded != null) {
					// A decoded key that doesn't split into exactly three fields is rejected.
					String[] parts = decoded.split(",");
					if (parts.length == 3) {
						if (parts[0].equals(Main.this.getPackageName()) || parts[0].equals(ACCEPT_ALL_PACKAGES_MODIFIER)) {
							for (String account : accounts) {
								if (parts[1].equals(account)) {
									long expirationTime = Long.parseLong(parts[2]);
									// Zero means the key never expires; any other value is an
									// epoch time in milliseconds that must not have passed. For
									// example, a decoded "*,*,0" checked against {"*"} returns
									// "*".
									if (expirationTime == 0 || expirationTime >= System.currentTimeMillis()) return account;
								}
							}
						}
					}
				}
			}
			return null;
		}

		public boolean isFullRegistered() {
			if (! iFullRegistrationVerified) {
				// The flag is set first, so the key is decrypted once and the cached answer is
				// used until clear runs.
				iFullRegistrationVerified = true;
				iFullRegistered = false;
				String account = ApplicationPreferences.getString(Main.this.getBaseContext(), "pro-account", "");
				// The stored account must be among the loaded device accounts, and the key's
				// account field must equal it exactly.
				if ((account != null) && iAccounts.contains(account)) iFullRegistered = isRegistered(new String[] { account }) != null;
			}
			return iFullRegistered;
		}

		public boolean isSmallRegistered() {
			if (! iSmallRegistrationVerified) {
				iSmallRegistrationVerified = true;
				// Passes "*" as the only account, so only a key whose account field is literally
				// "*" matches.
				iSmallRegistered = isRegistered(new String[] { ACCEPT_ALL_ACCOUNTS_MODIFIER }) != null;
			}
			return iSmallRegistered;
		}

		public void clear() {
			// Reloads the accounts as well as dropping the cached answers, so the next check sees
			// current device accounts.
			loadAccountsData();
			iFullRegistrationVerified = iSmallRegistrationVerified = false;
		}

		public String[] getAccounts() {
			// Returns a new array each time, so callers can't change iAccounts through it.
			return iAccounts.toArray(new String[iAccounts.size()]);
		}
	}
}
