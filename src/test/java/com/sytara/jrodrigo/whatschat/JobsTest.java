/*
 * Acceptance tests that drive MainActivity and its fragments the way a user would, while talking
 * to a live Parse server. Helpers create users, leave server messages, find the shown fragment and
 * its list rows, and read Robolectric's record of shown dialogs. Main-looper work is run by hand
 * with idle. Background fetches and uploads are awaited with waitFor, which polls until a
 * condition holds. Parse's current user is shared state throughout: signUp switches it, logIn
 * restores it, and each test's expectations depend on who is logged in when the activity starts.
 */
package com.sytara.jrodrigo.whatschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ActionBarContainer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's jobs (../shared/JOBS.md), run through MainActivity against the Parse server of
 * stubs/parse-server. Each test makes its own users.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/** Permissions as installed; Parse set up and the store opened, as MainActivity does; nobody logged in. */
	@Before
	public void setUp() {
		// Grants the network permissions as the manifest would, since Parse's network calls depend
		// on them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// Creating one activity runs MainActivity.onCreate, which initializes Parse once per
		// process and opens the store. Tests that write to the store before calling start depend
		// on this.
		Robolectric.buildActivity(MainActivity.class).create();
		// Logging out leaves no current user, so every test starts at the login dialog unless it
		// signs someone up.
		ParseUser.logOut();
	}

	static String newName() {
		// Base 36 keeps the name short, and the "t" makes it start with a letter. For example,
		// 1000000 nanoseconds gives "tlfls".
		return "t" + Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Parse's signUp also makes the new user the current one. Every user gets the password
	 * "secret", which messageFromNewUser uses to log the recipient back in.
	 */
	static ParseUser signUp() throws ParseException {
		ParseUser user = new ParseUser();
		user.setUsername(newName());
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	/**
	 * A new user leaves a message for the given one on the server, as the app uploads it; then the
	 * given user is logged in again. Returns the new user's name.
	 */
	static String messageFromNewUser(ParseUser to, String text) throws ParseException {
		// From here on the new sender is the current user, so the ACL below starts from the
		// sender.
		String from = signUp().getUsername();
		ParseObject m = new ParseObject("ParseMessage");
		m.put("senderId", from);
		m.put("recipientId", to.getUsername());
		m.put("messageText", text);
		m.put("date", 5000L);
		ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
		acl.setReadAccess(to, true);
		// The recipient gets write access too, which the lobby and conversation tests need when
		// the fetched message is deleted from the server.
		acl.setWriteAccess(to, true);
		m.setACL(acl);
		m.save();
		// Restores the recipient as current user, so an activity started next fetches as that
		// user.
		ParseUser.logIn(to.getUsername(), "secret");
		return from;
	}

	static List<ParseObject> serverMessages() throws ParseException {
		// The query runs as the current user, so the ACLs limit it to messages that user can read.
		return ParseQuery.getQuery("ParseMessage").find();
	}

	static void idle() {
		// Runs the tasks posted to the main looper, such as fragment commits and callbacks posted
		// from background work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the condition every 50 ms for up to 20 seconds, idling the main looper each round so
	 * results posted back from background threads are applied. It fails with "timed out" once the
	 * time has passed without success.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static MainActivity start() {
		// setup takes the activity through create, start and resume, so the login dialog or the
		// lobby is already shown on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Fragment shown(MainActivity a) {
		// MainActivity puts every screen in android.R.id.content, so this gives the lobby, the
		// conversation, or null while only the login dialog is up.
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	static ListView list(MainActivity a) {
		// The cast throws unless the shown fragment is a support ListFragment, and both the lobby
		// and the conversation are read through it.
		return ((android.support.v4.app.ListFragment) shown(a)).getListView();
	}

	static View row(ListView list, int i) {
		// Asks the adapter for a fresh row view instead of reading laid-out children, so rows can
		// be checked without a layout pass.
		return list.getAdapter().getView(i, null, list);
	}

	static TextView text(View v, int id) {
		return (TextView) v.findViewById(id);
	}

	/** The dialog shown n dialogs before the latest one. */
	static AlertDialog dialog(int n) {
		List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
		// For example, with three dialogs shown, n = 1 gives index 1, the one just before the
		// latest.
		return (AlertDialog) shown.get(shown.size() - 1 - n);
	}

	static void login(AlertDialog dialog, String name, String password) {
		// Depends on MainActivity's form: child 0 is the name field and child 1 the password
		// field.
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(name);
		((EditText) form.getChildAt(1)).setText(password);
		// The click runs logIn at once, and idle then lets the lobby's fragment commit take
		// effect.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Sets the active network (null: off line) and returns the one before. */
	static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		// With null, getActiveNetworkInfo answers null, which the app reads as being offline.
		shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	static Drawable barBackground(MainActivity a) throws Exception {
		// Reads the private mBackground field of appcompat's ActionBarContainer by reflection, so
		// renaming that field in the library breaks this helper.
		Field background = ActionBarContainer.class.getDeclaredField("mBackground");
		background.setAccessible(true);
		return (Drawable) background.get(a.findViewById(android.support.v7.appcompat.R.id.action_bar_container));
	}

	@Test
	public void startLogsInOrSignsUpThenShowsLobby() throws Exception {
		MainActivity a = start();
		// "a" fails the name check, so only invalidlogin shows. That error is now dialog(0), and
		// the new login dialog is dialog(1).
		login(dialog(0), "a", "secret");
		assertEquals(a.getString(R.string.invalidlogin), shadowOf(dialog(0)).getMessage());
		assertEquals(null, shown(a));

		String name = newName();
		// An unused name gets OBJECT_NOT_FOUND on login, so logIn signs it up.
		login(dialog(1), name, "secret");
		assertTrue(shown(a) instanceof LobbyFragment);
		assertEquals(name, ParseUser.getCurrentUser().getUsername());

		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		// A second start with a user already current goes straight to the lobby without showing
		// another dialog.
		assertTrue(shown(start()) instanceof LobbyFragment);
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

		ParseUser.logOut();
		a = start();
		// A wrong password also gets OBJECT_NOT_FOUND. The sign-up that follows fails because the
		// name is taken, so loginerror shows.
		login(dialog(0), name, "wrong");
		assertEquals(a.getString(R.string.loginerror), shadowOf(dialog(0)).getMessage());
		login(dialog(1), name, "secret");
		assertTrue(shown(a) instanceof LobbyFragment);
	}

	@Test
	public void lobbyListsConversationsNewestFirst() throws Exception {
		String me = signUp().getUsername();
		// Has no messages, so it must come last and show nomessages.
		Utils.crearConversacionDB(me, "vacia");
		Conversation old = Utils.crearConversacionDB(me, "antigua");
		Conversation recent = Utils.crearConversacionDB(me, "reciente");
		// Messages dated 1000 and 2000 put "reciente" (2000) before "antigua" (1000).
		Utils.guardarMensajeDB(new Message("antigua", me, "hola", 1000, old.id), false);
		Utils.guardarMensajeDB(new Message(me, "reciente", "hola", 2000, recent.id), false);
		Utils.addUnreadedMessageCount(me, "antigua");

		MainActivity a = start();
		assertEquals(a.getString(R.string.welcome), a.getSupportActionBar().getTitle());
		ListView list = list(a);
		View first = row(list, 0), second = row(list, 1), third = row(list, 2);
		assertEquals("reciente", text(first, R.id.tvTitle).getText().toString());
		assertEquals(Utils.getDateString(2000), text(first, R.id.tvDescription).getText().toString());
		// A conversation with no unread messages hides its counter instead of showing 0.
		assertEquals(View.INVISIBLE, text(first, R.id.unreaded).getVisibility());
		assertEquals("antigua", text(second, R.id.tvTitle).getText().toString());
		assertEquals("1", text(second, R.id.unreaded).getText().toString());
		assertEquals(View.VISIBLE, text(second, R.id.unreaded).getVisibility());
		assertEquals("vacia", text(third, R.id.tvTitle).getText().toString());
		assertEquals(a.getString(R.string.nomessages), text(third, R.id.tvDescription).getText().toString());
	}

	@Test
	public void lobbyFetchStoresCountsAndDeletesServerMessages() throws Exception {
		ParseUser me = signUp();
		// The lobby's fetch runs in the background, hence the waits that follow.
		String other = messageFromNewUser(me, "hola");

		MainActivity a = start();
		final ListView list = list(a);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(other, text(row(list, 0), R.id.tvTitle).getText().toString());
		assertEquals("1", text(row(list, 0), R.id.unreaded).getText().toString());
		assertEquals("hola", Utils.obtenerMensajesDB(other, me.getUsername()).get(0).message);
		// Once stored locally, the fetched message is deleted from the server.
		waitFor(() -> serverMessages().isEmpty());

		// The lobby left before its fetch ends: the message is stored all the same.
		String late = messageFromNewUser(me, "tarde");
		// The activity is destroyed right after setup, before its fetch can finish.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		waitFor(() -> Utils.obtenerMensajesDB(late, me.getUsername()).size() == 1);
	}

	@Test
	public void newConversationOpensByNameAndRefusesOthers() throws Exception {
		String other = signUp().getUsername();
		String me = signUp().getUsername();
		MainActivity a = start();

		// Three names in turn: "" fails the name check, a new name is valid but has no user, and
		// other exists.
		for (String name : new String[] { "", newName(), other }) {
			shadowOf(a).clickMenuItem(R.id.newconversation);
			((EditText) shadowOf(dialog(0)).getView()).setText(name);
			dialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// A reference comparison is enough here, because name is the very String taken from
			// the array.
			if (name != other) {
				assertEquals(a.getString(R.string.unknownuser), shadowOf(dialog(0)).getMessage());
				assertTrue(shown(a) instanceof LobbyFragment);
			}
		}
		// Only the last name, the existing user, opened a conversation.
		assertTrue(shown(a) instanceof ConversationFragment);
		assertEquals(other, a.getSupportActionBar().getTitle());
		assertEquals(other, Utils.obtenerConversacionDB(me, other, false).receiver);
	}

	@Test
	public void selectingConversationResetsUnreadAndOpensIt() throws Exception {
		String me = signUp().getUsername();
		// No conversation is created beforehand, so the lobby's only row comes from these two
		// calls.
		Utils.addUnreadedMessageCount(me, "otro");
		Utils.addUnreadedMessageCount(me, "otro");
		MainActivity a = start();

		ListView list = list(a);
		// The click reaches onSelectConversation through the lobby's listener, which clears the
		// count of 2.
		list.performItemClick(row(list, 0), 0, 0);
		idle();
		assertEquals(0, Utils.obtenerConversacionDB(me, "otro", false).unreaded);
		assertTrue(shown(a) instanceof ConversationFragment);
		assertEquals("otro", a.getSupportActionBar().getTitle());
		assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

	@Test
	public void conversationShowsHistoryThenFetchesFromOtherUser() throws Exception {
		ParseUser me = signUp();
		String other = messageFromNewUser(me, "nuevo");
		Conversation c = Utils.crearConversacionDB(me.getUsername(), other);
		Utils.guardarMensajeDB(new Message(me.getUsername(), other, "enviado", 1000, c.id), false);
		Utils.guardarMensajeDB(new Message(other, me.getUsername(), "recibido", 2000, c.id), false);

		// Offline, so that the lobby leaves the server's message to the conversation.
		NetworkInfo online = network(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		// Called directly, the way the lobby's click would call it.
		a.onSelectConversation(c);
		idle();
		final ListAdapter adapter = list(a).getAdapter();
		// Only the two stored messages appear, because the server one has not been fetched yet.
		assertEquals(2, adapter.getCount());
		View sent = row(list(a), 0), received = row(list(a), 1);
		assertEquals("enviado", text(sent, R.id.txtMessage).getText().toString());
		// The sender's name is hidden on the user's own messages.
		assertEquals(View.GONE, text(sent, R.id.txtSender).getVisibility());
		assertEquals(other, text(received, R.id.txtSender).getText().toString());
		assertEquals(Utils.getDateString(2000), text(received, R.id.txtDate).getText().toString());

		network(online);
		// Pausing and resuming while online makes the conversation fetch. It then holds 3 rows:
		// the two stored messages plus "nuevo".
		controller.pause().resume();
		waitFor(() -> adapter.getCount() == 3);
		assertEquals("nuevo", text(row(list(a), 2), R.id.txtMessage).getText().toString());
		waitFor(() -> serverMessages().isEmpty());
	}

	@Test
	public void sendStoresPushesListsAndUploadsMessage() throws Exception {
		ParseUser other = signUp();
		ParseUser me = signUp();
		MainActivity a = start();
		// Opened off line, so that no history fetch redraws the list while the message is sent.
		NetworkInfo online = network(null);
		a.onCreateConversation(other.getUsername());
		idle();
		// The network is back before the send, so the upload can reach the server.
		network(online);
		ConversationFragment f = (ConversationFragment) shown(a);
		final EditText msg = (EditText) f.getView().findViewById(R.id.msg);

		f.getView().findViewById(R.id.send).performClick();
		// An empty message only shows a toast.
		assertEquals(a.getString(R.string.emptymsg), ShadowToast.getTextOfLatestToast());

		msg.setText("hola");
		f.getView().findViewById(R.id.send).performClick();
		// The message is already in the store when the click returns, while the field clears only
		// later.
		assertEquals(1, Utils.obtenerMensajesDB(me.getUsername(), other.getUsername()).size());
		waitFor(() -> msg.getText().length() == 0);
		assertEquals(1, f.getMessageAdapter().getCount());
		waitFor(() -> serverMessages().size() == 1);
		ParseObject uploaded = serverMessages().get(0);
		assertEquals("hola", uploaded.getString("messageText"));
		assertEquals(other.getUsername(), uploaded.getString("recipientId"));
		ParseACL acl = uploaded.getACL();
		assertFalse(acl.getPublicReadAccess());
		// The uploaded message is private to its two users, with the same rights that
		// messageFromNewUser grants.
		assertTrue(acl.getReadAccess(other) && acl.getWriteAccess(other) && acl.getWriteAccess(me));
	}

	@Test
	public void chosenColourColoursConversationAndIsRestored() throws Exception {
		String me = signUp().getUsername();
		Conversation c = Utils.crearConversacionDB(me, "otro");
		MainActivity a = start();
		a.onSelectConversation(c);
		idle();

		shadowOf(a).clickMenuItem(R.id.changecolors);
		// Picks the second colour in the list.
		shadowOf(dialog(0)).clickOnItem(1);
		int green = Color.parseColor("#A5D6A7");
		assertEquals(green, ((ColorDrawable) barBackground(a)).getColor());
		assertEquals(green, ((ColorDrawable) shown(a).getView().getBackground()).getColor());

		a.onBackPressed();
		idle();
		// Back at the lobby, the bar's colour is no longer a ColorDrawable.
		assertFalse(barBackground(a) instanceof ColorDrawable);
		a.onSelectConversation(c);
		idle();
		// Reopening the same conversation brings back its stored colour.
		assertEquals(green, ((ColorDrawable) shown(a).getView().getBackground()).getColor());
	}

	@Test
	public void upArrowReturnsToLobby() throws Exception {
		String me = signUp().getUsername();
		MainActivity a = start();
		a.onSelectConversation(Utils.crearConversacionDB(me, "otro"));
		idle();

		// The home item is the up arrow, which the conversation turns on and the lobby turns off.
		shadowOf(a).clickMenuItem(android.R.id.home);
		idle();
		assertTrue(shown(a) instanceof LobbyFragment);
		assertEquals(a.getString(R.string.welcome), a.getSupportActionBar().getTitle());
		assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}
}
