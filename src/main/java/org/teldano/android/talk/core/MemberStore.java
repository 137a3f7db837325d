package org.teldano.android.talk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.teldano.android.MemberAdapter.MemberEntry;

/**
 * The members known to the app, in memory, by jid.
 */
public class MemberStore {

	private static final Map<String, MemberEntry> members = new ConcurrentHashMap<String, MemberEntry>();

	public static MemberEntry getMember(String jid) {
		return members.get(jid);
	}

	public static void addMember(MemberEntry member) {
		members.put(member.jid, member);
	}
}
