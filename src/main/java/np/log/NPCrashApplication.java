/*
 * Extends the base talk app so startup also initializes a singleton crash handler.
 */
package np.log;

import org.teldano.android.talk.MeloDyTalkApp;

public class NPCrashApplication extends MeloDyTalkApp {

    @Override
    public void onCreate() {
        // Base app setup runs before the crash handler is initialized.
        super.onCreate();
        NPCrashHandler crashHandler = NPCrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }
}
