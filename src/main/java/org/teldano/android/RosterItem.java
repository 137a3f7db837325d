package org.teldano.android;

import org.jivesoftware.smack.RosterEntry;

/**
 * A roster contact as the contact list shows it: its name, else its user.
 */
public class RosterItem {

	private final RosterEntry rosterEntry;

	public RosterItem(RosterEntry rosterEntry) {
		this.rosterEntry = rosterEntry;
	}

	public RosterEntry getRosterEntry() {
		return rosterEntry;
	}

	@Override
	public String toString() {
		return rosterEntry.getName() != null ? rosterEntry.getName()
				: rosterEntry.getUser();
	}
}
