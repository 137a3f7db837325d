package np.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends each uncaught exception, with its time and stack trace, to crash.log in the app's files
 * dir, then hands it to the default handler that was installed before.
 */
public class NPCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final NPCrashHandler INSTANCE = new NPCrashHandler();

    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    public static NPCrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own previous one.
        if (current != this) {
            previousHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File log = new File(context.getFilesDir(), "crash.log");
        try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
            out.println(new Date() + " " + thread.getName());
            ex.printStackTrace(out);
        } catch (IOException e) {
            // Nothing more can be done here; the previous handler still gets the exception.
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
