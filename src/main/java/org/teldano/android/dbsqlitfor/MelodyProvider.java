/*
 * Backs the app's two tables, accounts and rooms, with one SQLite database. Each call goes to the
 * table named by the URI's last path segment, so ACCOUNTS_URI reaches accounts and ROOMS_URI
 * reaches rooms. query, insert, delete and update pass the caller's selection and arguments
 * straight to SQLiteDatabase. The helper creates the database file and both tables on the first
 * read or write.
 */
package org.teldano.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's database: the accounts and the saved rooms. Each URI names its table.
 */
public class MelodyProvider extends ContentProvider {

	public static final Uri ACCOUNTS_URI = Uri
			.parse("content://org.teldano.provider/accounts");
	public static final Uri ROOMS_URI = Uri
			.parse("content://org.teldano.provider/rooms");

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Schema version 1. onCreate runs only when the database file does not exist yet.
		helper = new SQLiteOpenHelper(getContext(), "melody.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// No column is a key or unique, so several rows may share a jid. The enabled and
				// autojoin columns hold 0 or 1.
				db.execSQL("CREATE TABLE accounts (jid TEXT, password TEXT, enabled INTEGER)");
				db.execSQL("CREATE TABLE rooms (jid TEXT, nick TEXT, password TEXT, autojoin INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Group-by and having are always null. The table comes from the URI, and everything else
		// comes from the caller.
		return helper.getReadableDatabase().query(uri.getLastPathSegment(),
				projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(
				uri.getLastPathSegment(), null, values);
		// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in /-1.
		// Otherwise it ends in the new row id, for example .../rooms/3.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows deleted. A null selection deletes every row in the table.
		return helper.getWritableDatabase().delete(uri.getLastPathSegment(),
				selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return helper.getWritableDatabase().update(uri.getLastPathSegment(),
				values, selection, selectionArgs);
	}
}
