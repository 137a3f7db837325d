/*
 * Builds the add, edit and remove dialogs for saved chat rooms. The UI shows a room by its short
 * name, while storage uses the full JID formed by appending "@conference.chat.example". Each room
 * has four keys in the "com.MeloDyTalk.chatr" preferences, room_, nick_, password_ and autojoin_,
 * each followed by that full JID, and a matching RoomEntry in RoomStore. The dialogs take their
 * buttons from the layout instead of the builder, so the add and edit dialogs close only when
 * their handlers call cancel. After a successful add, edit or remove, event 923 is dispatched
 * through EventDispatcher.
 */
package org.teldano.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.teldano.R;
import org.teldano.android.MemberAdapter.MemberEntry;
import org.teldano.android.dbsqlitfor.MelodyProvider;
import org.teldano.android.room.RoomEntry;
import org.teldano.android.talk.core.EventDispatcher;
import org.teldano.android.talk.core.MemberStore;
import org.teldano.android.talk.core.RoomStore;

public class RoomDialogs {
	
	
	/**
	 * Captured once, from MelodyService.getInstance(), when the class is first initialised.
	 */
	static final MelodyService melodyService = MelodyService.getInstance();
	
	/**
	 * Returns the trimmed jid of the first account row whose enabled column is '1', or null when
	 * the query yields no cursor or no rows. The cursor is closed on both paths.
	 */
	public static String getEnabledJid() {

		ContentResolver cr = MelodyService.getInstance().getContentResolver();
		Cursor cursor = cr.query(MelodyProvider.ACCOUNTS_URI, null,
				"enabled = '1'", null, null);

		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			String jid = cursor.getString(cursor
					.getColumnIndex("jid")).trim();
			cursor.close();
			return jid;
		}

		if (cursor != null) {
			cursor.close();
		}
		return null;

	}

	public static void showAddRoomDialog(final Activity activity,
			String jid, String defaultNick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.add_room_dialog,
				(ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

		final EditText pass = (EditText) layout.findViewById(R.id.pass);

		final EditText roomName = (EditText) layout
				.findViewById(R.id.room_name);

		// A non-null jid prefills the room-name field.
		if (jid != null) {
			roomName.setText(jid);
		}

		final EditText nickName = (EditText) layout
				.findViewById(R.id.nick_name);

		final CheckBox autoJoin = (CheckBox) layout.findViewById(R.id.auto_join);

		// Caps the typed room name at 100 characters.
		roomName.setFilters(new InputFilter[] { new LengthFilter(
				100) });
		roomName.setLineSpacing(2, 1);
		autoJoin.setChecked(false);
		builder.setView(layout);

		Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
		Button closeButton = (Button) layout.findViewById(R.id.close_button);

		final AlertDialog dialog = builder.create();

		// The animation is set on the created dialog's window before it is shown.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The name must be non-empty and a bare local part, because the conference domain
				// is appended later; "lobby@x" is rejected and the dialog stays open with the
				// error.
				if (roomName.getText().toString().length() < 1) {
					roomName.setError("رجاء اضف اسم الغرفة");
					roomName.setHintTextColor(Color.parseColor("#110F10"));

				} else if (roomName.getText().toString()
						.contains("@")) {
					roomName.setError("اسم غرفة خاطئ");
					roomName.setHintTextColor(Color.parseColor("#110F10"));
				} else {

					// The dialog closes before the duplicate check, so a duplicate name ends with
					// only a Toast.
					dialog.cancel();
					final String jid = roomName.getText().toString();
					String nick = nickName.getText().toString();
					String password = pass.getText().toString();

					ContentResolver cr = activity
							.getContentResolver();
					// sqlEscapeString quotes the full JID, so a name containing a quote still
					// forms a valid selection.
					Cursor cursor = cr.query(
							MelodyProvider.ROOMS_URI, null,
							"jid = " + DatabaseUtils.sqlEscapeString(jid
									+ "@conference.chat.example"), null, null);

					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						Toast.makeText(activity, "هذه الغرفة موجودة مسبقا", Toast.LENGTH_LONG).show();
						cursor.close();

						return;
					}
					if (cursor != null)
						cursor.close();

					if (jid.length() > 0) {
						if (nick.length() <= 0)
							nick = RoomDialogs.getEnabledJid().replaceAll(
									"@chat.example", "");

						SharedPreferences.Editor editor = activity.getSharedPreferences(
								"com.MeloDyTalk.chatr", Activity.MODE_PRIVATE)
								.edit();
						editor.putString("room_" + jid + "@conference.chat.example", jid + "@conference.chat.example");
						editor.putString("nick_" + jid + "@conference.chat.example", nick);
						editor.putString("password_" + jid + "@conference.chat.example", password); // value to store
						editor.putBoolean("autojoin_" + jid + "@conference.chat.example", autoJoin.isChecked());
						editor.apply();

						RoomEntry room = RoomStore
								.getRoom(jid + "@conference.chat.example");

						// An entry already in RoomStore is left as it is, so its nick, password
						// and auto-join there keep their old values.
						if (room == null) {
							room = new RoomEntry();
							room.jid = jid + "@conference.chat.example";
							room.nick = nick;
							room.password = password;
							room.autoJoin = autoJoin.isChecked();
							RoomStore.addRoom(room);
						}
						
						MemberEntry member = MemberStore.getMember(jid + "@conference.chat.example");
						// The room is also registered as a member of type room, named by its short
						// name.
						if (member == null) {
							member = new MemberEntry();
							member.jid = jid + "@conference.chat.example";
							member.type = MemberEntry.Type.room;
							member.name = jid;
							MemberStore.addMember(member);
						}
						
						
						Bundle bundle = new Bundle();
						// The event bundle carries an empty jid.
						bundle.putString("jid", "");
						
						EventDispatcher.dispatch(923,
						"KJKJ", bundle, null);
					}

				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}
	
	public static void showEditRoomDialog(final Activity activity,
			final RoomEntry room) {

		// A null room shows nothing.
		if(room == null)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.edit_room_dialog,
				(ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

		final EditText pass = (EditText) layout.findViewById(R.id.pass);
		// The password field starts empty, and its value is never read on save, so editing leaves
		// the stored password unchanged.
		pass.setText("");

		final EditText roomName = (EditText) layout
				.findViewById(R.id.room_name);
		roomName.setText(room.jid.replaceAll("@conference.chat.example",""));

		final EditText nickName = (EditText) layout
				.findViewById(R.id.nick_name);
		nickName.setText(room.nick.replaceAll("chat.example", ""));

		final CheckBox autoJoin = (CheckBox) layout.findViewById(R.id.auto_join);
		autoJoin.setChecked(room.isAutoJoin());
		
		roomName.setFilters(new InputFilter[] { new LengthFilter(
				100) });
		
		builder.setView(layout);

		Button positiveButton = (Button) layout.findViewById(R.id.positive_button);
		Button closeButton = (Button) layout.findViewById(R.id.close_button);

		final AlertDialog dialog = builder.create();

		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Saving always uses the room's original JID; the edited name field is only
				// validated, never used as a key.
				final String jid = room.jid;
				String nick = nickName.getText().toString();
				
				if (roomName.getText().toString().length() < 1) {
					roomName.setError("رجاء اضف اسم الغرفة");
					roomName.setHintTextColor(Color.parseColor("#110F10"));

				} else if (roomName.getText().toString()
						.contains("@")) {
					roomName.setError("اسم غرفة خاطئ");
					roomName.setHintTextColor(Color.parseColor("#110F10"));
				} else {

					dialog.cancel();
					
					// This is a substring test against the original short name: typing "lobby2"
					// for "lobby" passes without a Toast, while "hall" shows one. Saving continues
					// either way.
					if (!roomName.getText().toString().contains(room.jid.replaceAll("@conference.chat.example",""))) {
						Toast.makeText(
								activity,
								"لا يمكن تعديل اسم الغرفة في وضع التعديل",
								Toast.LENGTH_LONG).show();
					}

					// The store receives the nick exactly as typed, before the fallback below, so
					// an empty nick is stored empty here while the preferences get the fallback.
					RoomEntry mRoom = RoomStore.getRoom(jid);

					if (mRoom != null) {
						mRoom.nick = nick;
						mRoom.autoJoin = autoJoin.isChecked(); 
					}

					RoomStore.updateRoom(mRoom);

					if (nick.length() <= 0) {
						nick = RoomDialogs.getEnabledJid().replaceAll(
								"@chat.example", "");
					}
					SharedPreferences prefs = activity.getSharedPreferences("com.MeloDyTalk.chatr", Activity.MODE_PRIVATE);

					// The preferences are rewritten only when some key contains "nick_" plus the
					// room JID; each matching key repeats the same two writes.
					Iterator<String> it = prefs.getAll().keySet().iterator();

					while (it.hasNext()) {
						String k = it.next();
						if (k.contains("nick_"
								+ room.jid)) {
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("nick_" + room.jid, nick); // value to store
							editor.putBoolean("autojoin_" + room.jid, autoJoin.isChecked());
							editor.apply();
							
						}
					}

					Bundle bundle = new Bundle();
					bundle.putString("jid", "");
					EventDispatcher.dispatch(923,
					"KJKJ", bundle, null);

				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	public static void showRemoveRoomDialog(final Activity activity,
			final RoomEntry room) {
		
		if(room == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated with no parent; the AlertDialog supplies the container.
		View dView = inflater.inflate(R.layout.room_dialog, null);

		final TextView msgView = (TextView) dView.findViewById(R.id.message);

		msgView.setText(room.jid.replaceAll("@conference.chat.example", ""));
		builder.setView(dView);

		Button positiveButton = (Button) dView.findViewById(R.id.positive_button);
		Button closeButton = (Button) dView.findViewById(R.id.close_button);

		final AlertDialog dialog = builder.create();

		// Uses DialogAnimation_2 instead of the style used by the add and edit dialogs.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;

		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog closes first, before any storage work.
				dialog.cancel();
				
				try {
					SharedPreferences prefs = activity.getSharedPreferences("com.MeloDyTalk.chatr", Activity.MODE_PRIVATE);
					
					
					Iterator<String> it = prefs.getAll().keySet().iterator();

					// Each pass removes the same four keys. If the file holds no preferences at
					// all, nothing is removed.
					while (it.hasNext()) {
						it.next();
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("room_"
							+ room.jid);
						editor.remove("nick_"
								+ room.jid);
						editor.remove("password_"
								+ room.jid);
						editor.remove("autojoin_"
								+ room.jid);
						editor.apply();
					}
					
					
				} catch (Exception e) {

				}

				// Removal from RoomStore runs even when the preference edit threw, because the
				// catch block ends without returning.
				RoomEntry mRoom = RoomStore.getRoom(room.jid);
				RoomStore.removeRoom(mRoom);
				
				// Unlike the add and edit dialogs, this event bundle has no jid entry.
				Bundle bundle = new Bundle();
				EventDispatcher.dispatch(923,
						"KJKJ", bundle, null);

			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.cancel();
			}
		});

		dialog.show();
	}

	
}
