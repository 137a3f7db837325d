/*
 * Builds an intent for the action from the extras plus an int "id", and broadcasts it from the
 * service to receivers holding permission. id is put last, so it replaces any "id" in extras.
 */
package org.teldano.android.talk.core;

import android.content.Intent;
import android.os.Bundle;

import org.teldano.android.nawrs.MelodyService;

/**
 * Sends the app's events as broadcasts from the service.
 */
public class EventDispatcher {

	public static void dispatch(int id, String action, Bundle extras,
			String permission) {
		Intent intent = new Intent(action);
		intent.putExtras(extras);
		intent.putExtra("id", id);
		MelodyService.getInstance().sendBroadcast(intent, permission);
	}
}
