package com.briravex.contacteventsnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app behind its genuine-build check, the phone's contacts, and waiting for
 * background work.
 */
public class TestSupport {
	/**
	 * Marks Main's runnable check as done (the test's own act: no signature is made), with the
	 * permissions granted, as a user who went through the start would have them.
	 */
	public static Main behindCheck() throws Exception {
		Main main = (Main) RuntimeEnvironment.getApplication();
		Field field = Main.class.getDeclaredField("iRunnableChecked");
		field.setAccessible(true);
		field.setBoolean(main, true);
		shadowOf(main).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		return main;
	}

	public static FakeContactsProvider phoneContacts() {
		return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Runs the main looper until the condition holds, giving background tasks up to ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("Timed out");
	}

	/**
	 * Presses a dialog's positive button; its listener runs from the main looper.
	 */
	public static void accept(android.app.AlertDialog dialog) {
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The rows a list shows: a header's title, or a contact's "name | dates".
	 */
	public static List<String> rows(ListView list) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			TextView name = view.findViewById(R.id.name);
			result.add((name == null) ? ((TextView) view.findViewById(R.id.title)).getText().toString() :
					name.getText() + " | " + ((TextView) view.findViewById(R.id.dates)).getText());
		}
		return result;
	}

	public static ListView mainList(Activity activity) {
		return activity.findViewById(R.id.list);
	}
}
