package org.teldano.android.talk.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.teldano.android.dbsqlitfor.MelodyProvider;
import org.teldano.android.nawrs.MelodyService;
import org.teldano.android.room.RoomEntry;

/**
 * The saved rooms: the rows of the provider's rooms table, by JID.
 */
public class RoomStore {

	private static ContentResolver resolver() {
		return MelodyService.getInstance().getContentResolver();
	}

	/** Returns the saved room with this JID, or null. */
	public static RoomEntry getRoom(String jid) {
		Cursor cursor = resolver().query(MelodyProvider.ROOMS_URI, null,
				"jid = ?", new String[] { jid }, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			RoomEntry room = new RoomEntry();
			room.jid = cursor.getString(cursor.getColumnIndex("jid"));
			room.nick = cursor.getString(cursor.getColumnIndex("nick"));
			room.password = cursor.getString(cursor.getColumnIndex("password"));
			room.autoJoin = cursor.getInt(cursor.getColumnIndex("autojoin")) == 1;
			return room;
		} finally {
			cursor.close();
		}
	}

	public static void addRoom(RoomEntry room) {
		resolver().insert(MelodyProvider.ROOMS_URI, values(room));
	}

	/** Saves the room's fields under its JID; null does nothing. */
	public static void updateRoom(RoomEntry room) {
		if (room != null) {
			resolver().update(MelodyProvider.ROOMS_URI, values(room),
					"jid = ?", new String[] { room.jid });
		}
	}

	/** Deletes the room's row; null does nothing. */
	public static void removeRoom(RoomEntry room) {
		if (room != null) {
			resolver().delete(MelodyProvider.ROOMS_URI, "jid = ?",
					new String[] { room.jid });
		}
	}

	private static ContentValues values(RoomEntry room) {
		ContentValues values = new ContentValues();
		values.put("jid", room.jid);
		values.put("nick", room.nick);
		values.put("password", room.password);
		values.put("autojoin", room.autoJoin);
		return values;
	}
}
