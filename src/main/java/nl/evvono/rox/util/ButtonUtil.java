/*
 * Makes a view look disabled and stop reacting by clearing its click listener, clickability and
 * focusability.
 */
package nl.evvono.rox.util;

import android.view.View;

import nl.evvono.rox.R;

public class ButtonUtil {

    private ButtonUtil() {

    }

    public static void disableButton(View view) {
        view.setClickable(false);
        view.setFocusable(false);
        view.setOnClickListener(null);
        view.setBackgroundResource(R.color.disabled);
    }
}
