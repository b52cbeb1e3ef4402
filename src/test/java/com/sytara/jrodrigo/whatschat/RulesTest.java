/*
 * Unit tests for the rules the jobs depend on: Utils' checks on names, e-mail addresses and
 * passwords, and the local store's handling of conversations, messages and unread counts.
 */
package com.sytara.jrodrigo.whatschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.dataframework.DataFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: Utils' checks and the local store. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void namesAndPasswordsAreChecked() {
		// The tests fix the edges: 2 and 16 characters fail, 12 pass, and spaces are rejected.
		assertTrue(Utils.isValidUserName("ana_maria-15"));
		assertFalse(Utils.isValidUserName("an"));
		assertFalse(Utils.isValidUserName("ana maria"));
		assertFalse(Utils.isValidUserName("abcdefghijklmnop"));
		assertFalse(Utils.isValidUserName(""));
		// A full e-mail address also passes as a name, but "ana@correo", with no domain ending,
		// does not.
		assertTrue(Utils.isValidUserName("ana@correo.es"));
		assertFalse(Utils.isValidUserName("ana@correo"));
		// The part before "@" here has 41 characters.
		assertFalse(Utils.isValidEmail("a2345678901234567890123456789012345678901@correo.es"));
		assertFalse(Utils.isValidPassword("1234"));
		// Passwords need at least 5 characters.
		assertTrue(Utils.isValidPassword("12345"));
	}

	@Test
	public void storeReusesConversationsAndStoresMessagesOnce() {
		// No activity is built here, so the store must be opened by hand.
		DataFramework.getInstance().open(RuntimeEnvironment.getApplication(), R.raw.schema);
		Conversation c = Utils.crearConversacionDB("ana", "luis");
		assertEquals(c.id, Utils.crearConversacionDB("ana", "luis").id);
		assertEquals("", Utils.getColorConversation(c.id));

		// A conversation id of -1 is given, yet the message is found under the ana–luis
		// conversation.
		Message received = new Message("luis", "ana", "it's", 1000, -1);
		assertTrue(Utils.guardarMensajeDB(received, true));
		// Saving the same message twice is refused, so it is stored only once.
		assertFalse(Utils.guardarMensajeDB(received, true));
		assertEquals(1, Utils.obtenerMensajesDB(c.id).size());

		Utils.addUnreadedMessageCount("ana", "luis");
		Utils.addUnreadedMessageCount("ana", "luis");
		assertEquals(2, Utils.obtenerConversacionDB("ana", "luis", false).unreaded);
		// The conversation's last-message time follows the stored message, 1000.
		assertEquals(1000, Utils.obtenerConversacionesDB(false).get(0).lastmessageAt);
	}
}
