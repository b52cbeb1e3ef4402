package com.sytara.jrodrigo.whatschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** The app's jobs, run through MainActivity against the Parse server of stubs/parse-server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Before
	public void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	static String newName() {
		return "t" + Long.toString(System.nanoTime(), 36);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Parse is set up by the run's first MainActivity; before that nobody is logged in. */
	static void logOut() {
		if (MainActivity.parseInitialized)
			ParseUser.logOut();
	}

	/** The dialog shown n dialogs before the latest one. */
	static AlertDialog dialog(int n) {
		List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
		return (AlertDialog) shown.get(shown.size() - 1 - n);
	}

	static Fragment shown(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	static void login(AlertDialog dialog, String name, String password) {
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(name);
		((EditText) form.getChildAt(1)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLogsInOrSignsUpThenShowsLobby() throws Exception {
		logOut();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertEquals(null, shown(a));

		login(dialog(0), "a", "secret");
		assertEquals(a.getString(R.string.invalidlogin), shadowOf(dialog(0)).getMessage());

		String name = newName();
		login(dialog(1), name, "secret");
		assertTrue(shown(a) instanceof LobbyFragment);
		assertEquals(name, ParseUser.getCurrentUser().getUsername());
	}
}
