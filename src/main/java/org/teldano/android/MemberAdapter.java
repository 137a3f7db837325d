package org.teldano.android;

/**
 * Holds the member entries that the member lists show.
 */
public class MemberAdapter {

	public static class MemberEntry {

		public enum Type {
			room
		}

		public String jid;
		public String name;
		public Type type;
	}
}
