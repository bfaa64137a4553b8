/*
 * Tests the today tab and the start and end of the day against the data that a first sync
 * downloads. Check-ins and check-outs are created directly in Realm, and the tests then check what
 * the list, the button and StateTransitionActivity show and store. Each test logs in and syncs
 * first, because today() expects the synced day report.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;


import nl.evvono.rox.fragments.TodayFragment;
import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.DayReportCheckOut;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportLocation;
import nl.evvono.rox.model.LocationCheckIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The today tab and the start and stop of the day.
 */
public class DayTest extends AppTest {

    /**
     * The day report with id 1, which the synced data is expected to hold. Each call returns the
     * current stored object.
     */
    static LocalDayReport today() {
        return Realm.getDefaultInstance().where(LocalDayReport.class).equalTo("mId", 1).findFirst();
    }

    static LocalDayReportLocation location(int id) {
        return Realm.getDefaultInstance().where(LocalDayReportLocation.class).equalTo("mId", id).findFirst();
    }

    /**
     * launch only records the intent on the host, so start then builds the screen from
     * nextIntent().
     */
    private static StateTransitionActivity transition(int mode) {
        StateTransitionActivity.launch(host(), mode, today());
        return start(StateTransitionActivity.class, nextIntent());
    }

    /**
     * idle() runs the work that the save click posts, so the toast and the store can be checked
     * right after.
     */
    private static void save(StateTransitionActivity activity, String ownKm, String rentalKm) {
        ((EditText) activity.findViewById(R.id.own_km)).setText(ownKm);
        ((EditText) activity.findViewById(R.id.rental_km)).setText(rentalKm);
        activity.findViewById(R.id.btn_save).performClick();
        idle();
    }

    @Test
    public void todayTabShowsTheLocationsAndTheButtonFollowsTheDay() throws Exception {
        logInAndSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View today = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TodayFragment).findFirst().get().getView();
        RecyclerView list = today.findViewById(R.id.recycler_view);

        assertEquals("[Kantoor Zuid|Nog niet gestart, Bouwplaats Noord|Nog niet gestart]", rows(list).toString());
        assertEquals("Dag starten", text(main, R.id.btn_title));
        main.findViewById(R.id.btn_container).performClick();
        // The mode extra's key is the canonical class name plus ".MODE". -1 would mean the extra
        // is missing, and 0 is the start mode.
        assertEquals(0, nextIntent().getIntExtra(StateTransitionActivity.class.getCanonicalName() + ".MODE", -1));

        // The check-ins are written straight into the store. idle() then lets the list and the
        // button catch up.
        DayReportCheckIn.create(today(), 1000);
        LocationCheckIn.create(location(21), 1010, 0, 0);
        idle();
        assertEquals("[Kantoor Zuid|In uitvoering, Bouwplaats Noord|Nog niet gestart]", rows(list).toString());
        assertEquals("Dag beëindigen", text(main, R.id.btn_title));

        // A location is still open: the stop asks first.
        main.findViewById(R.id.btn_container).performClick();
        // While location 21 is still checked in, stopping the day shows the stop_day_warning
        // dialog instead of opening the screen.
        assertEquals(main.getString(R.string.stop_day_warning), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Confirming the dialog opens StateTransitionActivity in mode 1, the end of the day.
        assertEquals(1, nextIntent().getIntExtra(StateTransitionActivity.class.getCanonicalName() + ".MODE", -1));

        DayReportCheckOut.create(today(), 1100, 0, 0, "");
        idle();
        assertEquals("Dag beëindigd", text(main, R.id.btn_title));
        // After the check-out the button has no click listener left, so the day cannot be stopped
        // twice.
        assertFalse(main.findViewById(R.id.btn_container).hasOnClickListeners());
    }

    @Test
    public void startDayStoresTheOdometerAboveTheMinimum() throws Exception {
        logInAndSync();
        StateTransitionActivity activity = transition(StateTransitionActivity.Mode.DAY_START);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.root).getVisibility());
        // The minimum for the start of the day is 0: "-1" is refused, and getStartKm stays null
        // until a valid save.
        assertEquals("0", text(activity, R.id.own_km));
        save(activity, "-1", "0");
        assertEquals("De kilometerstand moet minstens 0 zijn", ShadowToast.getTextOfLatestToast());
        assertNull(today().getStartKm());

        save(activity, "1500", "0");
        assertTrue(activity.isFinishing());
        // A valid save writes 1500 twice: as the report's start km and as the DayReportCheckIn
        // odometer.
        assertEquals(Integer.valueOf(1500), today().getStartKm());
        assertEquals(1500, Realm.getDefaultInstance().where(DayReportCheckIn.class).findFirst().getOdoMeter());
    }

    @Test
    public void stopDayChecksBothMinimumsAndStoresOdometerRentalBreakAndNotes() throws Exception {
        logInAndSync();
        DayReportCheckIn.create(today(), 1000);
        LocationCheckIn.create(location(21), 1050, 30, 0);
        StateTransitionActivity activity = transition(StateTransitionActivity.Mode.DAY_END);

        // The end screen starts from the last location check-in, 1050 own km and 30 rental km, and
        // those values are also the minimums.
        assertEquals("1050", text(activity, R.id.own_km));
        assertEquals("30", text(activity, R.id.rental_km));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rental_km_container).getVisibility());

        // 1040 is below 1050 and fails first. Then 20 is below 30 and fails the rental check, so
        // each minimum gets its own message.
        save(activity, "1040", "30");
        assertEquals("De kilometerstand moet minstens 1050 zijn", ShadowToast.getTextOfLatestToast());
        save(activity, "1100", "20");
        assertEquals("De kilometerstand van de huurauto moet minstens 30 zijn", ShadowToast.getTextOfLatestToast());

        View stepper = activity.findViewById(R.id.time_stepper);
        stepper.findViewById(R.id.plus_btn).performClick();
        // Two taps on plus give the 10 minutes of rest time that the check-out stores.
        stepper.findViewById(R.id.plus_btn).performClick();
        ((EditText) activity.findViewById(R.id.description)).setText("File op de A12");
        save(activity, "1100", "45");

        assertTrue(activity.isFinishing());
        DayReportCheckOut checkOut = Realm.getDefaultInstance().where(DayReportCheckOut.class).findFirst();
        assertEquals(1100, checkOut.getOdoMeter());
        assertEquals(45, checkOut.getRentalOdo());
        assertEquals(10, checkOut.getRestTime());
        assertEquals("File op de A12", checkOut.getNotes());
        assertEquals(Integer.valueOf(1100), today().getEndKm());
    }
}
