/*
 * Records one of three transitions, chosen by the mode extra: starting a day, ending a day, or
 * checking in at a location. onCreate shows the fields that mode needs and starts an asynchronous
 * Realm load of the day report or location whose id came with the intent. The matching listener
 * fills the odometer fields with the record's minimum readings and makes the root view visible.
 * Saving checks the entered readings against those minimums, then posts the create call, a sync
 * request and finish to a handler. The loaded record and the open Realm are kept in fields shared
 * by the load, save and destroy steps.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.DayReportCheckOut;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.model.LocationCheckIn;
import nl.evvono.rox.sync.SyncAdapter;
import nl.evvono.rox.util.ButtonUtil;
import nl.evvono.rox.util.TabChangeListener;
import nl.evvono.rox.util.TimeStepper;
import nl.evvono.rox.util.Toasts;

public class StateTransitionActivity extends DetailActivity {

    /**
     * Both extra keys are prefixed with the canonical class name so they stay distinct from other
     * screens' extras.
     */
    private static final String EXTRA_ITEM_ID = StateTransitionActivity.class.getCanonicalName() + ".ITEM_ID";
    private static final String EXTRA_MODE = StateTransitionActivity.class.getCanonicalName() + ".MODE";

    private View               mRootView;
    private LocalDayReport     mDayReport;
    private LocalDayReportLocation mLocation;
    private Realm              mRealm;
    private TimeStepper        mTimeStepper;
    private EditText           mOwnKmField;
    private EditText           mRentalKmField;
    private EditText           mDescriptionField;

    /**
     * Overwritten in onCreate, which also falls back to DAY_START when the intent carries no mode.
     */
    private
            @Mode
            int mMode = Mode.DAY_START;


    /**
     * A source-only int enumeration; the IntDef lets lint flag other ints passed where a mode is
     * expected.
     */
    @IntDef({Mode.DAY_START, Mode.DAY_END, Mode.LOCATION_CHECK_IN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        int DAY_START = 0;
        int DAY_END   = 1;
        int LOCATION_CHECK_IN = 2;
    }


    /**
     * Does nothing for a null context; only the day report's id is sent, and onCreate looks the
     * record up again by that id.
     */
    public static void launch(final Context context, final @Mode int mode, final LocalDayReport dayReport) {
        if (context != null) {
            final Intent intent = new Intent(context, StateTransitionActivity.class);
            intent.putExtra(EXTRA_ITEM_ID, dayReport.getId());
            intent.putExtra(EXTRA_MODE, mode);
            context.startActivity(intent);
        }
    }

    /**
     * Same as the day-report version but sends a location id; onCreate loads a location only in
     * LOCATION_CHECK_IN mode.
     */
    public static void launch(final Context context, final @Mode int mode, final LocalDayReportLocation location) {
        if (context != null) {
            final Intent intent = new Intent(context, StateTransitionActivity.class);
            intent.putExtra(EXTRA_ITEM_ID, location.getId());
            intent.putExtra(EXTRA_MODE, mode);
            context.startActivity(intent);
        }
    }

    public StateTransitionActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_state_transition);

        mMode    = getIntent().getIntExtra(EXTRA_MODE, Mode.DAY_START);

        mTimeStepper  = new TimeStepper(findViewById(R.id.time_stepper), R.string.break_time);
        mRootView     = findViewById(R.id.root);
        mOwnKmField   = findViewById(R.id.own_km);
        mRentalKmField = findViewById(R.id.rental_km);
        mDescriptionField = findViewById(R.id.description);
        final TextView kmHint      = findViewById(R.id.km_hint);
        final View     ownKmRoot   = findViewById(R.id.own_km_container);
        final View     rentalKmRoot = findViewById(R.id.rental_km_container);
        final View     restRoot    = findViewById(R.id.rest_container);
        final View     descriptionRoot  = findViewById(R.id.description_root_container);
        final View     descriptionEditor   = findViewById(R.id.description_container);
        final View     btnSave     = findViewById(R.id.btn_save);

        ownKmRoot.setOnClickListener((v) -> focusEditText(mOwnKmField));
        rentalKmRoot.setOnClickListener((v) -> focusEditText(mRentalKmField));
        descriptionEditor.setOnClickListener((v) -> focusEditText(mDescriptionField));

        btnSave.setOnClickListener(this::save);

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Each tab is tagged with an id that the listener below compares with R.id.tab_rental_car.
        tabLayout.getTabAt(0).setTag(R.id.tab_own_car);
        tabLayout.getTabAt(1).setTag(R.id.tab_rental_car);
        tabLayout.addOnTabSelectedListener(new TabChangeListener((id)-> {
            // In DAY_END the own-km field stays and the rental field is added for the rental tab;
            // in LOCATION_CHECK_IN the two fields swap; DAY_START shows no tabs, so no case
            // handles it.
            switch (mMode) {
                case Mode.DAY_END:
                    rentalKmRoot.setVisibility(id == R.id.tab_rental_car ? View.VISIBLE : View.GONE);
                    break;
                case Mode.LOCATION_CHECK_IN:
                    ownKmRoot.setVisibility(id == R.id.tab_rental_car ? View.GONE : View.VISIBLE);
                    rentalKmRoot.setVisibility(id == R.id.tab_rental_car ? View.VISIBLE : View.GONE);
                    break;
            }
        }));


        // Each case sets the title, the visible sections and the hint; DAY_START and DAY_END load
        // a day report while LOCATION_CHECK_IN loads a location, so only one of mDayReport and
        // mLocation gets set.
        switch (mMode) {
            case Mode.DAY_START:
                setTitle(R.string.start_day);
                ownKmRoot.setVisibility(View.VISIBLE);
                kmHint.setText(R.string.start_km_hint);
                loadDayReport();
                break;
            case Mode.DAY_END:
                setTitle(R.string.stop_day);
                tabLayout.setVisibility(View.VISIBLE);
                ownKmRoot.setVisibility(View.VISIBLE);
                restRoot.setVisibility(View.VISIBLE);
                descriptionRoot.setVisibility(View.VISIBLE);
                kmHint.setText(R.string.distance_driven);
                loadDayReport();
                break;
            case Mode.LOCATION_CHECK_IN:
                setTitle(R.string.location_check_in);
                tabLayout.setVisibility(View.VISIBLE);
                ownKmRoot.setVisibility(View.VISIBLE);
                restRoot.setVisibility(View.VISIBLE);
                kmHint.setText(R.string.distance_driven);
                loadLocation();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before its load completes drops the listener too.
        if (mDayReport != null) mDayReport.removeChangeListener(onDayReportLoaded);
        if (mLocation != null) mLocation.removeChangeListener(onLocationLoaded);
        // mRealm is opened only in the load methods, so it stays null for a mode that no case
        // matches.
        if (mRealm != null) mRealm.close();
    }

    private void loadDayReport() {
        mRealm = Realm.getDefaultInstance();
        // findFirstAsync returns an unloaded object at once, and the listener is called when the
        // query finishes; a missing id extra makes the query look for -1.
        mDayReport = mRealm.where(LocalDayReport.class).equalTo("mId", getIntent().getIntExtra(EXTRA_ITEM_ID, -1)).findFirstAsync();
        mDayReport.addChangeListener(onDayReportLoaded);
    }

    private void loadLocation() {
        mRealm = Realm.getDefaultInstance();
        mLocation  = mRealm.where(LocalDayReportLocation.class).equalTo("mId", getIntent().getIntExtra(EXTRA_ITEM_ID, -1)).findFirstAsync();
        mLocation.addChangeListener(onLocationLoaded);
    }

    /**
     * Switches on the same mode as onCreate, so the save path matches the fields that were shown.
     */
    private void save(final View v) {
        switch (mMode) {
            case Mode.DAY_START:
                saveDayStart(v);
                break;
            case Mode.DAY_END:
                saveDayEnd(v);
                break;
            case Mode.LOCATION_CHECK_IN:
                saveLocationCheckIn(v);
                break;
        }
    }

    private void saveDayStart(final View btnSave) {
        // Empty or non-numeric input counts as 0, which fails the check whenever the minimum is
        // above 0. Example: with a minimum of 12000, entering 11950 shows an error toast naming
        // 12000 and saves nothing.
        final int ownKm = getFieldIntValue(mOwnKmField);

        if (ownKm < mDayReport.getMinOdo()) {
            Toasts.error(this, getString(R.string.low_bound_odo, mDayReport.getMinOdo()));
            return;
        }

        ButtonUtil.disableButton(btnSave);

        // The create, the sync request and finish run together in one later message on this
        // thread's looper, after the current click has been handled.
        new Handler().post(()-> {
            DayReportCheckIn.create(mDayReport, ownKm);
            SyncAdapter.requestSync(StateTransitionActivity.this);
            finish();
        });
    }

    private void saveDayEnd(final View btnSave) {
        final int ownKm    = getFieldIntValue(mOwnKmField);
        // The rental field is read even when its container is hidden; the load listener pre-fills
        // it with the minimum rental reading, so an untouched hidden field passes the rental
        // check.
        final int rentalKm = getFieldIntValue(mRentalKmField);
        // Minutes from the stepper that was built with the break-time label.
        final int mins     = mTimeStepper.getTime();
        final String description = getFieldStringValue(mDescriptionField);

        if (ownKm < mDayReport.getMinOdo()) {
            Toasts.error(this, getString(R.string.low_bound_odo, mDayReport.getMinOdo()));
            return;
        }

        if (rentalKm < mDayReport.getMinRentalOdo()) {
            Toasts.error(this, getString(R.string.low_bound_rental_odo, mDayReport.getMinRentalOdo()));
            return;
        }

        ButtonUtil.disableButton(btnSave);

        new Handler().post(()-> {
            DayReportCheckOut.create(mDayReport, ownKm, rentalKm, mins, description);
            SyncAdapter.requestSync(StateTransitionActivity.this);
            finish();
        });
    }

    private void saveLocationCheckIn(final View btnSave) {
        final int ownKm    = getFieldIntValue(mOwnKmField);
        final int rentalKm = getFieldIntValue(mRentalKmField);
        final int mins     = mTimeStepper.getTime();

        // A location check-in is checked against the minimums of the day report the location
        // belongs to.
        if (ownKm < mLocation.getDayReport().getMinOdo()) {
            Toasts.error(this, getString(R.string.low_bound_odo, mLocation.getDayReport().getMinOdo()));
            return;
        }

        if (rentalKm < mLocation.getDayReport().getMinRentalOdo()) {
            Toasts.error(this, getString(R.string.low_bound_rental_odo, mLocation.getDayReport().getMinRentalOdo()));
            return;
        }

        ButtonUtil.disableButton(btnSave);

        new Handler().post(()-> {
            LocationCheckIn.create(mLocation, ownKm, rentalKm, mins);
            SyncAdapter.requestSync(StateTransitionActivity.this);
            finish();
        });
    }

    private static int getFieldIntValue(final EditText field) {
        try {
            // Parses in base 10; empty text, non-digits or a value beyond int range throw and give
            // 0, and so does a null field or null text.
            return Integer.valueOf(field.getText().toString(), 10);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    private static String getFieldStringValue(final EditText field) {
        try {
            // A null field or null text gives the empty string instead of an exception.
            return field.getText().toString();
        }
        catch (NullPointerException ex) {
            return "";
        }
    }


    /**
     * Listener for the asynchronous day-report query; it acts only on a call that reports the
     * record as loaded.
     */
    private RealmChangeListener<LocalDayReport> onDayReportLoaded = new RealmChangeListener<LocalDayReport>() {
        @Override
        public void onChange(@NonNull LocalDayReport localDayReport) {
            if (localDayReport.isLoaded()) {
                // The listener removes itself first, so later changes to the same record do not
                // overwrite what the user has typed.
                mDayReport.removeChangeListener(this);
                mDayReport = localDayReport;
                // Locale.US writes the number with ASCII digits whatever the device locale.
                mOwnKmField.setText(String.format(Locale.US, "%1$d", mDayReport.getMinOdo()));
                mRentalKmField.setText(String.format(Locale.US, "%1$d", mDayReport.getMinRentalOdo()));
                // The form is shown only once the record is available, so both fields start from
                // the record's minimum readings.
                mRootView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Works like onDayReportLoaded, but reads the minimums through the location's day report.
     */
    private RealmChangeListener<LocalDayReportLocation> onLocationLoaded = new RealmChangeListener<LocalDayReportLocation>() {
        @Override
        public void onChange(@NonNull LocalDayReportLocation localDayReportLocation) {
            if (localDayReportLocation.isLoaded()) {
                mLocation.removeChangeListener(this);
                mLocation = localDayReportLocation;
                mOwnKmField.setText(String.format(Locale.US, "%1$d", mLocation.getDayReport().getMinOdo()));
                mRentalKmField.setText(String.format(Locale.US, "%1$d", mLocation.getDayReport().getMinRentalOdo()));
                mRootView.setVisibility(View.VISIBLE);
            }
        }
    };


    // Simulates a tap on the field so it gains focus, then moves the cursor to the end
    private static void focusEditText(final EditText editField) {
        // After 150 ms, sends a down event and then an up event at the view's top-left corner,
        // then puts the cursor after the last character, or at 0 when there is no text.
        new Handler().postDelayed(()-> {
            editField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            editField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            editField.setSelection(editField.getText() != null ? editField.getText().length() : 0);
        }, 150);
    }
}
