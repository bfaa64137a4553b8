package nl.evvono.rox.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for timing methods. Logs the result for debugging.
 */
public final class Timing {

    /**
     * The log tag.
     */
    private static final String TAG = Timing.class.getSimpleName().toUpperCase();

    private static final Map<String, Long> mTimers = new HashMap<>();

    /**
     * Non instantiable.
     */
    private Timing() {
    }

    /**
     * Start a timer with the given identifier.
     *
     * @param identifier The timer's identifier.
     */
    public static void start(String identifier) {
        // Identifiers are lowercased, so "Load" and "load" name the same timer. Starting a timer
        // again overwrites its start time.
        mTimers.put(identifier.toLowerCase(), System.currentTimeMillis());
    }

    /**
     * Stop a timer and log the result on debug level.
     *
     * @param identifier The timer's identifier.
     */
    public static void end(String identifier) {
        // end never removes the entry, so calling it again measures from the same start time.
        Long start = mTimers.get(identifier.toLowerCase());

        if (start == null) {
            Log.e(TAG, "Unknown ID: " + identifier);
            return;
        }

        long time = System.currentTimeMillis() - start;

        Log.d(TAG, identifier + ": " + time + "ms");
    }
}
