package nl.evvono.rox.util;

import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import nl.evvono.rox.R;

public class TimeStepper {

    /**
     * The time readout itself.
     */
    private final TextView mTimeView;

    /**
     * Current time in minutes.
     */
    private int mTime;

    /**
     * Constructs a time stepper.
     *
     * @param root The view root the TimeStepper should search subviews on.
     */
    public TimeStepper(View root, int title) {
        ((TextView) root.findViewById(R.id.title)).setText(title);
        // Each tap moves the time by 5 minutes. setTime keeps it from going below 0.
        root.findViewById(R.id.plus_btn).setOnClickListener(view -> setTime(mTime + 5));
        root.findViewById(R.id.minus_btn).setOnClickListener(view -> setTime(mTime - 5));
        mTimeView = root.findViewById(R.id.time);

        setTime(0);
    }

    /**
     * @param time Time to set in minutes.
     */
    private void setTime(int time) {
        time = Math.max(0, time);

        // For example, 125 minutes gives 2 hours and 5 minutes, shown as "02:05". There is no
        // upper limit, so 100 hours or more prints three digits.
        int hours = (int) Math.floor(time / 60f);
        int minutes = time - (hours * 60);
        mTime = time;

        mTimeView.setText(String.format(Locale.US, "%1$02d:%2$02d", hours, minutes));
    }

    /**
     * @return The current time in minutes.
     */
    public int getTime() {
        return mTime;
    }
}
