package org.teldano.android.talk;

import android.app.Application;
import android.content.Intent;

import org.teldano.android.nawrs.MelodyService;

/**
 * The app's base setup: starts the service that signs in and joins the rooms.
 */
public class MeloDyTalkApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, MelodyService.class));
	}
}
