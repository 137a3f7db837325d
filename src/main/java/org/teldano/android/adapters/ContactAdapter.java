/*
 * Fills a one-line-per-row list adapter with a RosterItem for each entry of the running service's
 * roster, so each row shows the contact's name or else its user.
 */
package org.teldano.android.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import org.jivesoftware.smack.RosterEntry;
import org.teldano.android.RosterItem;
import org.teldano.android.nawrs.MelodyService;

/**
 * The signed-in account's roster contacts, one line each.
 */
public class ContactAdapter extends ArrayAdapter<RosterItem> {

	public ContactAdapter(Activity activity) {
		super(activity, android.R.layout.simple_list_item_1);
		// Needs a signed-in service, because getRoster reads a connection that stays null until
		// login succeeds.
		for (RosterEntry entry : MelodyService.getInstance().getRoster()
				.getEntries()) {
			add(new RosterItem(entry));
		}
	}
}
