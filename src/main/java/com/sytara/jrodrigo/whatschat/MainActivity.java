/*
 * Starts the chat app. On each creation it makes sure Parse is initialized from string resources
 * and opens the local store from the raw schema. It then either asks for credentials or shows the
 * lobby. The login dialog feeds logIn, which logs in or signs up. On any failure logIn shows a
 * fresh dialog with the error on top, so the activity stays on a dialog until someone gets in.
 * Lobby callbacks and new conversations both end in openConversation, which puts the conversation
 * fragment over the lobby in the content view.
 */
package com.sytara.jrodrigo.whatschat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.dataframework.DataFramework;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * The app's start: sets up Parse and the local store, logs the user in and hosts the lobby and the
 * conversations.
 */
public class MainActivity extends AppCompatActivity implements LobbyFragment.OnConversationSelectedListener {

	// Parse may be initialized only once per process.
	private static boolean parseInitialized;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate, which may restore fragments that use Parse and the store.
		if (!parseInitialized) {
			Parse.initialize(new Parse.Configuration.Builder(this)
					.applicationId(getString(R.string.parse_app_id))
					.clientKey(getString(R.string.parse_client_key))
					.server(getString(R.string.parse_server_url))
					.build());
			parseInitialized = true;
		}
		// The store is reopened on every creation, and always before super.onCreate restores any
		// fragment that reads it.
		DataFramework.getInstance().open(this, R.raw.schema);
		super.onCreate(savedInstanceState);

		// With saved state the restored fragment is already in place, so adding the lobby again
		// would stack a second copy.
		if (ParseUser.getCurrentUser() == null)
			showLoginDialog();
		else if (savedInstanceState == null)
			showLobby();
	}

	private void showLobby() {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LobbyFragment()).commit();
	}

	private void showLoginDialog() {
		final EditText username = new EditText(this);
		username.setHint(R.string.username);
		final EditText password = new EditText(this);
		password.setHint(R.string.password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(username);
		form.addView(password);

		// The dialog cannot be cancelled, so accepting is the only way out of it.
		new AlertDialog.Builder(this)
		  .setTitle(R.string.login)
		  .setView(form)
		  .setCancelable(false)
		  .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        logIn(username.getText().toString(), password.getText().toString());
		    }
		  }).show();
	}

	/**
	 * Logs in, or signs up when no such user exists; on any failure the error shows over a new
	 * login dialog.
	 */
	private void logIn(String username, String password) {
		if (!Utils.isValidUserName(username) || !Utils.isValidPassword(password)) {
			showLoginError(R.string.invalidlogin);
			return;
		}
		try {
			// Both this call and signUp below block until the server answers.
			ParseUser.logIn(username, password);
		} catch (ParseException e) {
			// The server answers OBJECT_NOT_FOUND both for an unknown user and a wrong password; a
			// wrong password then fails the sign-up, as the name is taken.
			if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
				showLoginError(R.string.loginerror);
				return;
			}
			ParseUser user = new ParseUser();
			user.setUsername(username);
			user.setPassword(password);
			try {
				user.signUp();
			} catch (ParseException e2) {
				showLoginError(R.string.loginerror);
				return;
			}
		}
		showLobby();
	}

	private void showLoginError(int msg) {
		// The new login dialog is shown before the error, so the error sits on top and the login
		// dialog waits beneath it.
		showLoginDialog();
		Utils.showDialog(this, "", Utils.getString(this, msg), Utils.getString(this, R.string.accept));
	}

	@Override
	public void onSelectConversation(Conversation con) {
		// The unread count is cleared before the fragment opens.
		Utils.removeUnreadedMessageCount(con.id);
		openConversation(con);
	}

	@Override
	public void onCreateConversation(String otherUsername) {
		if (!Utils.isValidUserName(otherUsername) || Utils.getParseUser(otherUsername) == null) {
			Utils.showDialog(this, "", Utils.getString(this, R.string.unknownuser), Utils.getString(this, R.string.accept));
			return;
		}
		// The tests show that crearConversacionDB returns the stored conversation when the pair
		// already has one.
		openConversation(Utils.crearConversacionDB(ParseUser.getCurrentUser().getUsername(), otherUsername));
	}

	private void openConversation(Conversation c) {
		// Because of the back stack, Back pops the conversation and returns to the lobby.
		getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, ConversationFragment.newInstance(c.id, c.sender, c.receiver))
			.addToBackStack(null)
			.commit();
	}
}
