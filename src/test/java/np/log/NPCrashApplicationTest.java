/*
 * Checks under Robolectric that the configured application is an NPCrashApplication which starts
 * MelodyService and installs NPCrashHandler as the default handler. It then checks that a crash on
 * a worker thread is appended to crash.log and handed on to whichever handler was the default
 * before init.
 */
package np.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teldano.android.nawrs.MelodyService;

@RunWith(RobolectricTestRunner.class)
public class NPCrashApplicationTest {

    @Test
    public void appStartsServiceAndLogsCrashesBeforeHandingThemOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NPCrashApplication);
        assertEquals(MelodyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(NPCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        List<Throwable> handedOn = new ArrayList<>();
        // Installs a recording handler as the default, so the next init keeps this lambda as the
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        NPCrashHandler.getInstance().init(app);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // The uncaught handler runs on the crashing thread before it terminates, so once join
        // returns, the log has been written and the exception passed on.
        crashing.join();

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()));
        assertTrue(log.contains("IllegalStateException: boom"));
        // The trace contains this class because the throwing lambda is defined here.
        assertTrue(log.contains("NPCrashApplicationTest"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }
}
