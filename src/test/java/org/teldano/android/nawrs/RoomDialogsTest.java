/*
 * Tests the add, edit and remove room dialogs of RoomDialogs under Robolectric, with MelodyService
 * set up so RoomStore and EventDispatcher can reach it. Each test fills the dialog's views, clicks
 * its buttons and runs the main looper. It then checks where a room is kept: the
 * "com.MeloDyTalk.chatr" preferences under room_, nick_, password_ and autojoin_ keys followed by
 * the room JID, and the provider's rooms table through RoomStore. After an add, it also checks
 * MemberStore. Broadcasts are counted to see which actions sent an event.
 */
package org.teldano.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.teldano.R;
import org.teldano.android.MemberAdapter.MemberEntry;
import org.teldano.android.dbsqlitfor.MelodyProvider;
import org.teldano.android.room.RoomEntry;
import org.teldano.android.talk.core.MemberStore;
import org.teldano.android.talk.core.RoomStore;

@RunWith(RobolectricTestRunner.class)
public class RoomDialogsTest {

	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Creates the service so getInstance is set before a dialog touches RoomStore or sends an
		// event.
		Robolectric.setupService(MelodyService.class);
		activity = Robolectric.setupActivity(Activity.class);
		// The preferences file whose room keys the assertions read.
		prefs = activity.getSharedPreferences("com.MeloDyTalk.chatr", Activity.MODE_PRIVATE);
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	private static String text(AlertDialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returns the error on the view if it has one, else its text, so one helper reads both
		// validation messages and field contents.
		return view.getError() != null ? view.getError().toString() : view.getText().toString();
	}

	private static void click(AlertDialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> events() {
		// The broadcasts the tests count, read back from the application's shadow.
		return shadowOf(activity.getApplication()).getBroadcastIntents();
	}

	private AlertDialog addRoom(String name, String nick, boolean autoJoin) {
		// The short name passed here becomes the room JID with @conference.chat.example appended,
		// as the assertions show.
		RoomDialogs.showAddRoomDialog(activity, name, null);
		AlertDialog dialog = latest();
		type(dialog, R.id.nick_name, nick);
		type(dialog, R.id.pass, "pw");
		((CheckBox) dialog.findViewById(R.id.auto_join)).setChecked(autoJoin);
		click(dialog, R.id.positive_button);
		return dialog;
	}

	@Test
	public void addSavesRoomInPreferencesAndStoresAndSendsEvent() {
		String jid = "room1@conference.chat.example";
		// A successful save closes the dialog.
		assertFalse(addRoom("room1", "nick1", true).isShowing());

		assertEquals(jid, prefs.getString("room_" + jid, null));
		assertEquals("nick1", prefs.getString("nick_" + jid, null));
		assertEquals("pw", prefs.getString("password_" + jid, null));
		assertTrue(prefs.getBoolean("autojoin_" + jid, false));
		RoomEntry room = RoomStore.getRoom(jid);
		assertEquals("nick1", room.nick);
		assertEquals("pw", room.password);
		assertTrue(room.isAutoJoin());
		MemberEntry member = MemberStore.getMember(jid);
		assertEquals(MemberEntry.Type.room, member.type);
		assertEquals("room1", member.name);
		// The action and id passed to EventDispatcher for an added room.
		assertEquals("KJKJ", events().get(0).getAction());
		assertEquals(923, events().get(0).getIntExtra("id", 0));
	}

	@Test
	public void addRefusesEmptyNameAtSignAndSavedRoom() {
		RoomDialogs.showAddRoomDialog(activity, null, null);
		AlertDialog dialog = latest();
		click(dialog, R.id.positive_button);
		// An empty name, and then a name containing @, each set a different error on the room-name
		// field. Neither writes any preferences.
		assertEquals("رجاء اضف اسم الغرفة", text(dialog, R.id.room_name));
		type(dialog, R.id.room_name, "a@b");
		click(dialog, R.id.positive_button);
		assertEquals("اسم غرفة خاطئ", text(dialog, R.id.room_name));
		assertTrue(prefs.getAll().isEmpty());
		click(dialog, R.id.close_button);
		assertFalse(dialog.isShowing());

		// Adding a JID that is already saved shows a toast and changes neither the stored row nor
		// the preferences. Only the first add sends an event.
		addRoom("dup", "old", false);
		addRoom("dup", "new", true);
		assertEquals("هذه الغرفة موجودة مسبقا", ShadowToast.getTextOfLatestToast());
		assertEquals("old", RoomStore.getRoom("dup@conference.chat.example").nick);
		assertEquals("old", prefs.getString("nick_dup@conference.chat.example", null));
		assertEquals(1, events().size());
	}

	@Test
	public void enabledJidIsTrimmedAndGivesEmptyNickItsUserPart() {
		ContentValues account = new ContentValues();
		account.put("jid", "bob@chat.example");
		account.put("enabled", 0);
		activity.getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, account);
		// A disabled account alone yields no enabled JID.
		assertNull(RoomDialogs.getEnabledJid());

		// Reuses the values with padding around the JID, so the result shows it is trimmed.
		account.put("jid", " alice@chat.example ");
		account.put("enabled", 1);
		activity.getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, account);
		assertEquals("alice@chat.example", RoomDialogs.getEnabledJid());

		// An empty nick falls back to the user part of the enabled JID, alice.
		addRoom("room2", "", false);
		assertEquals("alice", RoomStore.getRoom("room2@conference.chat.example").nick);
		assertEquals("alice", prefs.getString("nick_room2@conference.chat.example", null));
	}

	@Test
	public void editSavesNickAndAutojoinButNeverRenames() {
		String jid = "room3@conference.chat.example";
		addRoom("room3", "a", false);
		RoomDialogs.showEditRoomDialog(activity, RoomStore.getRoom(jid));
		AlertDialog dialog = latest();
		assertEquals("room3", text(dialog, R.id.room_name));
		assertEquals("a", text(dialog, R.id.nick_name));

		// A rename in edit mode shows a toast and is ignored, while the nick and autojoin changes
		// are still saved under the old JID.
		type(dialog, R.id.room_name, "other");
		type(dialog, R.id.nick_name, "b");
		((CheckBox) dialog.findViewById(R.id.auto_join)).setChecked(true);
		click(dialog, R.id.positive_button);

		assertEquals("لا يمكن تعديل اسم الغرفة في وضع التعديل", ShadowToast.getTextOfLatestToast());
		RoomEntry room = RoomStore.getRoom(jid);
		assertEquals("b", room.nick);
		assertTrue(room.isAutoJoin());
		assertNull(RoomStore.getRoom("other@conference.chat.example"));
		assertEquals("b", prefs.getString("nick_" + jid, null));
		assertTrue(prefs.getBoolean("autojoin_" + jid, false));
		// One event for the add and one for the edit.
		assertEquals(2, events().size());

		RoomDialogs.showEditRoomDialog(activity, room);
		// Closing the edit dialog dismisses it.
		click(latest(), R.id.close_button);
		assertFalse(latest().isShowing());
	}

	@Test
	public void removeDeletesRoomKeysAndRow() {
		String jid = "room4@conference.chat.example";
		addRoom("room4", "a", false);
		RoomDialogs.showRemoveRoomDialog(activity, RoomStore.getRoom(jid));
		// Closing the remove dialog keeps the row.
		click(latest(), R.id.close_button);
		assertFalse(latest().isShowing());
		assertEquals("a", RoomStore.getRoom(jid).nick);

		RoomDialogs.showRemoveRoomDialog(activity, RoomStore.getRoom(jid));
		AlertDialog dialog = latest();
		// The message shows the room's short name, not its full JID.
		assertEquals("room4", text(dialog, R.id.message));
		click(dialog, R.id.positive_button);

		assertFalse(prefs.contains("room_" + jid));
		assertFalse(prefs.contains("nick_" + jid));
		assertFalse(prefs.contains("password_" + jid));
		assertNull(RoomStore.getRoom(jid));
		// One event for the add and one for the removal.
		assertEquals(2, events().size());
	}
}
