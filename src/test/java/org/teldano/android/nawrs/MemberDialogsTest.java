/*
 * Drives MemberDialogs end to end against a live XMPP server at 127.0.0.1. setUp saves an enabled
 * account and two rooms, starts MelodyService, and waits until it has joined the autojoin room as
 * alice. It also makes sure bob is in alice's roster and signs bob in over a second connection.
 * The tests then work the invite, kick and ban dialogs through Robolectric shadows and check the
 * outcome on the server, including the error paths. Each run uses a fresh room name from
 * System.nanoTime, so rooms left by earlier runs on the server don't interfere.
 */
package org.teldano.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.teldano.R;
import org.teldano.android.dbsqlitfor.MelodyProvider;
import org.teldano.android.room.RoomEntry;
import org.teldano.android.talk.core.RoomStore;

/** Runs against the prosody server that .ci/run starts on 127.0.0.1:5222. */
@RunWith(RobolectricTestRunner.class)
public class MemberDialogsTest {

	private Activity activity;
	private MelodyService service;
	private XMPPConnection bob;
	private String room;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		// Sends the service to the local host. The account's domain, chat.example, is still the
		// XMPP service name.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("server", "127.0.0.1").commit();
		ContentValues account = new ContentValues();
		account.put("jid", "alice@chat.example");
		account.put("password", "secret");
		account.put("enabled", 1);
		activity.getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, account);

		service = Robolectric.buildService(MelodyService.class).create().get();
		room = "r" + System.nanoTime() + "@conference.chat.example";
		saveRoom(room, true);
		// A room that is not autojoin, whose JID differs only by a prefix. It checks that the
		// service skips it and that an invite to a room with no joined chat does nothing.
		saveRoom("quiet" + room, false);
		// Called directly rather than through startService. connect runs on its own thread, so the
		// next line polls for the join.
		service.onStartCommand(null, 0, 1);
		waitFor(() -> service.getMultiUserChats(room).containsKey("alice"));

		Roster roster = service.getRoster();
		// The roster persists on the server, so only the first run creates bob's entry. Later runs
		// find it already there.
		if (roster.getEntry("bob@chat.example") == null) {
			roster.createEntry("bob@chat.example", "bob", null);
		}
		waitFor(() -> roster.getEntry("bob@chat.example") != null);

		bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "chat.example"));
		bob.connect();
		bob.login("bob", "secret", "test");
	}

	@After
	public void tearDown() {
		bob.disconnect();
	}

	private static void saveRoom(String jid, boolean autoJoin) {
		RoomEntry entry = new RoomEntry();
		entry.jid = jid;
		entry.nick = "alice";
		entry.autoJoin = autoJoin;
		RoomStore.addRoom(entry);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds. The final check makes a timeout fail
		// the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(String text) {
		AlertDialog dialog = latest();
		((EditText) dialog.findViewById(R.id.nick_edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the dialog's handler has finished before the
		// caller checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickBob(AlertDialog list) {
		ListAdapter contacts = list.getListView().getAdapter();
		for (int i = 0; i < contacts.getCount(); i++) {
			// Matches on RosterItem.toString, which is the roster name "bob" given in setUp.
			if (contacts.getItem(i).toString().equals("bob")) {
				shadowOf(list).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("bob is not listed");
	}

	private void bobJoins(MultiUserChat aliceChat) throws Exception {
		new MultiUserChat(bob, room).join("bob");
		waitFor(() -> aliceChat.getOccupant(room + "/bob") != null);
	}

	@Test
	public void serviceJoinsAutojoinRoomsUnderSavedNick() {
		MultiUserChat chat = service.getMultiUserChats(room).get("alice");
		assertTrue(chat.isJoined());
		assertEquals("alice", chat.getNickname());
		// getMultiUserChats returns an empty map for a room never joined, so isEmpty shows that
		// the service skipped it.
		assertTrue(service.getMultiUserChats("quiet" + room).isEmpty());
	}

	@Test
	public void inviteSendsMessageAsReasonToPickedContact() throws Exception {
		BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
		// Records the room and reason as bob receives them, so the assertion shows the text typed
		// in the second dialog arrives as the invitation's reason.
		MultiUserChat.addInvitationListener(bob,
				(conn, roomJid, inviter, reason, password, message) -> invitations.add(roomJid + " " + reason));
		MemberDialogs.showInviteDialog(activity, room, "alice");
		AlertDialog list = latest();
		pickBob(list);
		// Picking a contact must open a new dialog for the message.
		assertFalse(list == latest());
		answer("come in");
		// poll waits up to ten seconds and returns null on timeout, which fails the comparison.
		assertEquals(room + " come in", invitations.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void kickRemovesOccupant() throws Exception {
		MultiUserChat chat = service.getMultiUserChats(room).get("alice");
		bobJoins(chat);
		MemberDialogs.showKickDialog(activity, chat, "bob");
		answer("spam");
		// The kick is done once bob no longer appears as an occupant in alice's view of the room.
		waitFor(() -> chat.getOccupant(room + "/bob") == null);
	}

	@Test
	public void banRemovesOccupantAndKeepsHimOut() throws Exception {
		MultiUserChat chat = service.getMultiUserChats(room).get("alice");
		bobJoins(chat);
		MemberDialogs.showBanDialog(activity, chat, "bob");
		answer("spam");
		waitFor(() -> chat.getOccupant(room + "/bob") == null);
		try {
			// A new nick, so the refusal comes from the ban and not from a nick clash. The server
			// answers with forbidden.
			new MultiUserChat(bob, room).join("bob2");
			fail("a banned user joined");
		} catch (XMPPException e) {
			assertEquals("forbidden", e.getXMPPError().getCondition());
		}
	}

	@Test
	public void unknownNickShowsErrorAndUnjoinedRoomInvitesNobody() {
		MultiUserChat chat = service.getMultiUserChats(room).get("alice");
		MemberDialogs.showKickDialog(activity, chat, "nobody");
		answer("x");
		// For an unknown nick, the server's error condition appears in a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("item-not-found"));
		// Clears the toast, so the ban check cannot pass on the kick's toast.
		ShadowToast.reset();
		MemberDialogs.showBanDialog(activity, chat, "nobody");
		answer("x");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("item-not-found"));

		MemberDialogs.showInviteDialog(activity, "quiet" + room, "alice");
		AlertDialog list = latest();
		pickBob(list);
		// For a room with no joined chat, picking a contact opens no second dialog.
		assertSame(list, latest());
	}
}
