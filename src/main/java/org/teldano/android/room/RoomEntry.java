package org.teldano.android.room;

/**
 * A saved chat room (bookmark), keyed by its full conference JID.
 */
public class RoomEntry {

	public String jid;
	public String nick;
	public String password;
	public boolean autoJoin;

	public boolean isAutoJoin() {
		return autoJoin;
	}
}
