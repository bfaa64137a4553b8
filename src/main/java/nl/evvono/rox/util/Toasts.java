/*
 * Shows short error toasts via Toasty from a plain string or a string resource, doing nothing when
 * the context is null.
 */
package nl.evvono.rox.util;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

import es.dmoral.toasty.Toasty;

import javax.annotation.Nullable;

/**
 * Helper class for Toast messages
 */
public final class Toasts {

    private Toasts() { }

    public static void error(@Nullable Context context, String string) {
        // The final true makes Toasty show its error icon.
        if (context != null)
            Toasty.error(context, string, Toast.LENGTH_SHORT, true).show();
    }

    public static void error(@Nullable Context context, @StringRes int stringres) {
        if (context != null)
            Toasty.error(context, stringres, Toast.LENGTH_SHORT, true).show();
    }
}
