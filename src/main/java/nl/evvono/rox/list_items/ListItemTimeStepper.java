/*
 * Row showing a name and a minute count as HH:MM, with plus and minus buttons that forward to a
 * Listener. Passing a null listener hides both buttons and removes their click handlers, so the
 * row becomes read-only.
 */
package nl.evvono.rox.list_items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

import nl.evvono.rox.R;

public class ListItemTimeStepper extends ListItem {

    public interface Listener {
        void onStepUp();

        void onStepDown();
    }

    private TextView mTitle;
    private TextView mTime;
    private View mPlusButton;
    private View mMinusButton;

    public ListItemTimeStepper(ViewGroup parent) {
        super(parent, R.layout.list_item_time_stepper);

        mTitle = findViewById(R.id.title);
        mTime = findViewById(R.id.time);
        mPlusButton = findViewById(R.id.plus_btn);
        mMinusButton = findViewById(R.id.minus_btn);
    }

    public void bind(String name, int minutes, @Nullable ListItemTimeStepper.Listener listener) {
        mTitle.setText(name);
        mTime.setText(formatMinutes(minutes));
        mPlusButton.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
        mMinusButton.setVisibility(listener != null ? View.VISIBLE : View.INVISIBLE);
        if (listener != null) {
            mPlusButton.setOnClickListener(view -> listener.onStepUp());
            mMinusButton.setOnClickListener(view -> listener.onStepDown());
        } else {
            // Cleared so a recycled row does not keep calling a previous item's listener.
            mPlusButton.setOnClickListener(null);
            mMinusButton.setOnClickListener(null);
        }
    }

    /**
     * Splits a minute count into hours and a remainder. For example, 135 gives 2 hours and 15
     * minutes, printed as 02:15, and 6000 widens to 100:00. A null value counts as 0.
     */
    private static String formatMinutes(Integer value) {
        int minutes = value != null ? value : 0;

        // Flooring a float division keeps the remainder in 0..59 even for negative input; for
        // example, -30 gives hours -1 and minutes 30, printed as -1:30.
        int hours = (int) Math.floor(minutes / 60f);
        minutes = minutes - hours * 60;

        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%1$02d:%2$02d", hours, minutes);
    }
}
