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
     * Current time in seconds.
     */
    private int mTime;

    /**
     * Constructs a time stepper.
     *
     * @param root The view root the TimeStepper should search subviews on.
     */
    public TimeStepper(View root, int title) {
        ((TextView) root.findViewById(R.id.title)).setText(title);
        // Each tap moves the time by 5 seconds. setTime keeps it from going below 0.
        root.findViewById(R.id.plus_btn).setOnClickListener(view -> setTime(mTime + 5));
        root.findViewById(R.id.minus_btn).setOnClickListener(view -> setTime(mTime - 5));
        mTimeView = root.findViewById(R.id.time);

        setTime(0);
    }

    /**
     * @param time Time to set in seconds.
     */
    private void setTime(int time) {
        time = Math.max(0, time);

        // For example, 125 seconds gives 2 minutes and 5 seconds, shown as "02:05". There is no
        // upper limit, so 100 minutes or more prints three digits.
        int min = (int) Math.floor(time / 60f);
        int sec = time - (min * 60);
        mTime = time;

        mTimeView.setText(String.format(Locale.US, "%1$02d:%2$02d", min, sec));
    }

    /**
     * @return The current time in seconds.
     */
    public int getTime() {
        return mTime;
    }
}
