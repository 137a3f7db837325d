/*
 * Builds three room-moderation dialogs for a multi-user chat: inviting a roster contact, kicking
 * an occupant and banning an occupant. Each static method builds an AlertDialog and shows it at
 * once. Its Smack call runs only from the positive-button callback, so cancelling sends nothing.
 * Kick and ban share one flow: a reason is read from an inflated text field and passed to the
 * MultiUserChat call, and any XMPPException is shown as a long Toast. Invite first lists contacts,
 * then opens a second dialog for the invitation message once one is picked.
 */
package org.teldano.android.nawrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.teldano.R;
import org.teldano.android.adapters.ContactAdapter;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class MemberDialogs {

	public static void showInviteDialog(final Activity activity,
			final String roomJid, final String nick) {

		// The adapter backs the contact list and is read again in the click handler to map the
		// tapped position to its roster entry.
		final ContactAdapter adapter = new ContactAdapter(activity);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("دعوة صديق");
		builder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							int which) {

						// The chat is looked up when a contact is tapped, not when the list opens.
						MelodyService melodyService = MelodyService.getInstance();

						final RosterEntry re = adapter
								.getItem(which).getRosterEntry();

						// The map returned for roomJid is keyed by nick; with no entry for nick,
						// tapping a contact closes the list without inviting anyone.
						if (melodyService.getMultiUserChats(roomJid).containsKey(
								nick)) {
							final MultiUserChat multiUserChat = melodyService
									.getMultiUserChats(roomJid).get(nick);

							LayoutInflater inflater = activity.getLayoutInflater();
							// Reuses the nick layout, whose text field holds the invitation
							// message here.
							View layout = inflater.inflate(R.layout.set_nick_dialog,
									(ViewGroup) activity
											.findViewById(R.id.set_nick_linear));
							final EditText messageEdit = (EditText) layout
									.findViewById(R.id.nick_edit);

							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setView(layout);
							builder.setTitle("رسالة");
							builder.setPositiveButton("موافق",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											String input = messageEdit.getText()
													.toString();
											// Invites the contact's roster JID with whatever text
											// was typed, which may be empty.
											multiUserChat.invite(re.getUser(),
													input);

										}
									});

							builder.setNegativeButton("الغاء",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();

										}
									});

							AlertDialog alert = builder.create();
							alert.show();

						}

					}
				});

		builder.create().show();
	}

	/**
	 * Asks for a reason, reusing the set_nick_dialog layout.
	 */
	public static void showKickDialog(final Activity activity,
			final MultiUserChat chat, final String nick) {

		// The layout is inflated per call, so each dialog has its own text field for the closures
		// below to read.
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.set_nick_dialog,
				(ViewGroup) activity.findViewById(R.id.set_nick_linear));
		final EditText reasonEdit = (EditText) layout.findViewById(R.id.nick_edit);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		builder.setTitle("السبب");
		builder.setPositiveButton("موافق",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						try {

							String reason = reasonEdit.getText().toString();
							// The nick names the occupant inside the room and the reason may be
							// empty; a refusal from the server arrives as an XMPPException and
							// ends in the Toast below.
							chat.kickParticipant(nick, reason);

						} catch (XMPPException e) {

							Toast.makeText(activity, e.getLocalizedMessage(),
									Toast.LENGTH_LONG).show();
						}

					}
				});

		builder.setNegativeButton("الغاء",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Same flow as the kick dialog, but bans the bare JID of the occupant that the nick names.
	 */
	public static void showBanDialog(final Activity activity,
			final MultiUserChat chat, final String nick) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.set_nick_dialog,
				(ViewGroup) activity.findViewById(R.id.set_nick_linear));
		final EditText reasonEdit = (EditText) layout.findViewById(R.id.nick_edit);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		builder.setTitle("السبب");
		builder.setPositiveButton("موافق",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						try {
							String reason = reasonEdit.getText().toString();
							// Occupants are looked up by full room JID, so the nick is appended
							// after a slash, e.g. room "r@host" and nick "guest" give
							// "r@host/guest".
							Occupant occupant = chat.getOccupant(chat.getRoom() + "/" + nick);
							// A missing occupant becomes an item_not_found XMPPException so it
							// reaches the same Toast as server errors.
							if (occupant == null)
								throw new XMPPException(new XMPPError(XMPPError.Condition.item_not_found));

							// The ban targets the bare address with the resource stripped, e.g.
							// "user@host/phone" becomes "user@host".
							chat.banUser(StringUtils.parseBareAddress(occupant.getJid()), reason);
						} catch (XMPPException e) {
							Toast.makeText(activity, e.getLocalizedMessage(),
									Toast.LENGTH_LONG).show();
						}

					}
				});

		builder.setNegativeButton("الغاء",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}
}
