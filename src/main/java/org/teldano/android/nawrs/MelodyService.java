/*
 * Signs in to XMPP off the main thread each time the service is started. It reads the first
 * account row with enabled 1, connects to the host in the "server" preference on port 5222 using
 * the JID's domain as service name, and logs in. Then it joins each rooms row whose autojoin is 1.
 * The static instance set in onCreate lets other classes reach the service. connection and the
 * room-to-nick map are read by callers on other threads. A failed sign-in ends the attempt, while
 * a failed room join is logged and the loop moves on.
 */
package org.teldano.android.nawrs;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.teldano.android.dbsqlitfor.MelodyProvider;

/**
 * Signs the enabled account in to the XMPP server named by the "server" setting and joins the
 * rooms saved with autojoin. Each joined chat is kept under the room's JID and the nick.
 */
public class MelodyService extends Service {

	private static final String TAG = "MelodyService";

	private static MelodyService instance;

	private final ConcurrentHashMap<String, Map<String, MultiUserChat>> multiUserChats = new ConcurrentHashMap<String, Map<String, MultiUserChat>>();
	private volatile XMPPConnection connection;

	public static MelodyService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this runs. RoomStore, EventDispatcher and ContactAdapter
		// all call methods on it.
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android forbids network work on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				connect();
			}
		}).start();
		// START_STICKY lets the system recreate the service after killing it, which calls
		// onStartCommand and so connect again.
		return START_STICKY;
	}

	private void connect() {
		Cursor account = getContentResolver().query(MelodyProvider.ACCOUNTS_URI,
				null, "enabled = '1'", null, null);
		if (account == null) {
			return;
		}
		try {
			if (!account.moveToFirst()) {
				return;
			}
			String jid = account.getString(account.getColumnIndex("jid")).trim();
			String server = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("server", "chat.example");
			XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration(
					server, 5222, StringUtils.parseServer(jid)));
			conn.connect();
			conn.login(StringUtils.parseName(jid),
					account.getString(account.getColumnIndex("password")),
					"MeloDyTalk");
			// Assigned only after login succeeds, so readers see either null or a logged-in
			// connection.
			connection = conn;
		} catch (XMPPException e) {
			Log.e(TAG, "sign-in failed", e);
			return;
		} finally {
			// Runs on every path, including the early return for no enabled account and the return
			// after a failed sign-in.
			account.close();
		}

		Cursor rooms = getContentResolver().query(MelodyProvider.ROOMS_URI,
				null, "autojoin = ?", new String[] { "1" }, null);
		if (rooms == null) {
			return;
		}
		while (rooms.moveToNext()) {
			String room = rooms.getString(rooms.getColumnIndex("jid"));
			String nick = rooms.getString(rooms.getColumnIndex("nick"));
			try {
				MultiUserChat chat = new MultiUserChat(connection, room);
				chat.join(nick, rooms.getString(rooms.getColumnIndex("password")));
				// Stored by room JID, then by nick. A join that throws leaves no entry.
				getMultiUserChats(room).put(nick, chat);
			} catch (XMPPException e) {
				Log.e(TAG, "could not join " + room, e);
			}
		}
		rooms.close();
	}

	/** The chats joined in this room, by nick; empty for a room not joined. */
	public Map<String, MultiUserChat> getMultiUserChats(String roomJid) {
		// putIfAbsent then get means concurrent callers for one room share a single inner map.
		// That map is live, so a later join in connect shows up in a map fetched earlier.
		multiUserChats.putIfAbsent(roomJid, new ConcurrentHashMap<String, MultiUserChat>());
		return multiUserChats.get(roomJid);
	}

	public Roster getRoster() {
		return connection.getRoster();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
