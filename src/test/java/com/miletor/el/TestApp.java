package com.miletor.el;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.utils.Utils;
import com.custom.tab.AbstractViewController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Starts the app as the launcher does, with the content server of stubs/ running. */
public class TestApp {

	/**
	 * The server process this JVM started. It stays null when something already answered on the
	 * port.
	 */
	static Process server;

	/** Starts stubs/content-server on its default port unless something already answers there. */
	public static void startContentServer() throws Exception {
		// A connection that succeeds means something already listens on 8765, so no second server
		// is launched.
		try (Socket s = new Socket("localhost", 8765)) {
			return;
		} catch (Exception notRunning) {
		}
		// Runs the single-file source with the java launcher from the working directory. Its
		// output goes to this process's console.
		server = new ProcessBuilder("java", "stubs/content-server/ContentServer.java").inheritIO().start();
		// Destroys the server when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Tries up to 100 times, 200 ms apart (about 20 s). If the port never answers, the method
		// still returns, and the later downloads fail instead.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", 8765)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	/** The launcher intent of the manifest. */
	public static FiftyLanguagesActivity start() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.miletor.el");
		// setup() takes the activity through create, start and resume until it is visible. The
		// idle then runs whatever those steps posted.
		ActivityController<FiftyLanguagesActivity> c = Robolectric.buildActivity(FiftyLanguagesActivity.class, intent).setup();
		shadowOf(getMainLooper()).idle();
		return c.get();
	}

	/** Starts the app as a returning user whose languages are chosen (native EN, learning EL). */
	public static FiftyLanguagesActivity startWithLanguages() {
		// commit writes synchronously, so the activity started next reads both codes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(com.android.utils.Constants.KEY_LEARNING_LANGUAGE_CODE, "EL")
				.putString(com.android.utils.Constants.KEY_USERS_SELECTED_LANGUAGE_CODE, "EN").commit();
		return start();
	}

	/** The screen on top of the tab's stack. */
	public static AbstractViewController top(FiftyLanguagesActivity a) {
		// Only the first tab's stack is read. Its last element is the screen on top, and an empty
		// stack throws.
		List<AbstractViewController> stack = a.tabRootManagers.valueAt(0).viewControllers;
		return stack.get(stack.size() - 1);
	}

	/** Taps the row of the list that shows this label. */
	public static void tapRow(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so rows not laid out on
			// screen are found too. A matching row must contain R.id.clickable_view.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(label)) {
				row.findViewById(R.id.clickable_view).performClick();
				shadowOf(getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** The name dialog at the end of a test refuses an empty name, then takes this one. */
	public static AlertDialog enterName(FiftyLanguagesActivity a, String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The first press comes with the field still empty: a toast must appear and the dialog
		// must stay open.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(a.getString(R.string.please_enter_your_name), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return d;
	}

	/** The visible texts below v, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE yields nothing for its whole subtree. Only v's own visibility
		// is checked, not that of its parents.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		// A ListView's rows are built from its adapter rather than taken from its children, so
		// every row counts.
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++)
				sb.append(texts(((ListView) v).getAdapter().getView(i, null, (ListView) v)));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
