/*
 * Opens the location and check-in screens on synced data and moves the day and its locations
 * through their states with the model's create methods and direct Realm edits. The first test
 * walks location 21's action button through each state and its subtitle; the second rejects a
 * too-low odometer, then stores and uploads a valid check-in; the third backdates the arrival,
 * completes every project, splits the 47 minutes at check-out and checks the uploaded time log.
 * location and today come from DayTest and return the Realm objects of the synced fixture.
 */
package nl.evvono.rox;

import static nl.evvono.rox.DayTest.location;
import static nl.evvono.rox.DayTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.Date;

import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocationCheckIn;
import nl.evvono.rox.model.LocationCheckOut;
import nl.evvono.rox.model.QuestionnaireState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The location screen, its check-in and its check-out.
 */
public class LocationTest extends AppTest {

    /**
     * Launches through the activity's own launch helper so the intent carries the id as the app
     * builds it, then starts the activity from that captured intent; each call makes a fresh
     * screen, which is how the button is re-read after the data changes.
     */
    private static LocationActivity locationScreen(int id) {
        LocationActivity.launch(host(), id);
        return start(LocationActivity.class, nextIntent());
    }

    /**
     * Joins the title with the subtitle, or with an empty string when the subtitle is hidden, so a
     * value such as "title|" means no subtitle is shown.
     */
    private static String button(LocationActivity screen) {
        return text(screen, R.id.btn_title) + "|" + (screen.findViewById(R.id.btn_sub_title).getVisibility() == View.VISIBLE ? text(screen, R.id.btn_sub_title) : "");
    }

    @Test
    public void locationScreenShowsItsDetailsProjectsAndTheButtonForEachState() throws Exception {
        logInAndSync();
        LocationActivity screen = locationScreen(21);

        assertEquals("Kantoor Zuid", text(screen, R.id.loc_name));
        assertEquals("Stationsweg 12A\n3511 AB Utrecht", text(screen, R.id.loc_address));
        assertEquals("[Renovatie Stationsweg|Ingepland, Onderhoud Kade|Ingepland]", rows(screen.findViewById(R.id.recycler_view)).toString());
        screen.findViewById(R.id.loc_nav).performClick();
        Intent navigation = nextIntent();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The two address lines are joined with a comma and spaces become plus signs in the geo
        // query.
        assertEquals("geo:0,0?q=Stationsweg+12A,3511+AB+Utrecht", navigation.getData().toString());
        assertEquals("Aanmelden op locatie|De dag is nog niet gestart", button(screen));

        // Starting the day with odometer reading 1000 removes the subtitle about the day not being
        // started; the check-in test below expects that same 1000 as its minimum.
        DayReportCheckIn.create(today(), 1000);
        screen = locationScreen(21);
        assertEquals("Aanmelden op locatie|", button(screen));
        screen.findViewById(R.id.btn_container).performClick();
        assertEquals(StateTransitionActivity.class.getName(), nextIntent().getComponent().getClassName());

        // An open check-in at location 22 keeps location 21 from checking in and changes its
        // subtitle.
        LocationCheckIn.create(location(22), 1010, 0, 0);
        assertEquals("Aanmelden op locatie|Een andere locatie is nog actief", button(locationScreen(21)));

        // Checks in 21 and 22 and then closes 22 by giving it a departure time, so 21 is the only
        // open visit and its button turns to check-out.
        LocationCheckIn.create(location(21), 1020, 0, 0);
        LocationCheckIn.create(location(22), 1010, 0, 0);
        Realm.getDefaultInstance().executeTransaction(r -> location(22).setDepartureTime(new Date()));
        screen = locationScreen(21);
        assertEquals("Afmelden op locatie|", button(screen));
        // Its projects are not checked out yet.
        screen.findViewById(R.id.btn_container).performClick();
        assertEquals(screen.getString(R.string.loc_incomplete), dialog().getTitleView().getText().toString());

        // A departure time on 21 marks the visit done, which gives the finished title with no
        // subtitle.
        Realm.getDefaultInstance().executeTransaction(r -> location(21).setDepartureTime(new Date()));
        assertEquals("Locatie afgerond|", button(locationScreen(21)));
    }

    @Test
    public void checkInStoresOdometerRentalAndBreakAboveTheDaysMinimums() throws Exception {
        logInAndSync();
        DayReportCheckIn.create(today(), 1000);
        // Opens the transition screen directly in location check-in mode instead of through the
        // location button.
        StateTransitionActivity.launch(host(), StateTransitionActivity.Mode.LOCATION_CHECK_IN, location(21));
        StateTransitionActivity screen = start(StateTransitionActivity.class, nextIntent());

        assertEquals("1000", text(screen, R.id.own_km));
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        // The second tab swaps the own odometer field for the rental one; the test goes back to
        // tab 0 so the own field is in use for the edits below.
        tabs.selectTab(tabs.getTabAt(1));
        assertEquals(View.GONE, screen.findViewById(R.id.own_km_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rental_km_container).getVisibility());
        tabs.selectTab(tabs.getTabAt(0));

        ((EditText) screen.findViewById(R.id.own_km)).setText("990");
        // 990 is below the day's starting reading of 1000, so the save is refused with a toast and
        // the screen stays open.
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("De kilometerstand moet minstens 1000 zijn", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.own_km)).setText("1012");
        ((EditText) screen.findViewById(R.id.rental_km)).setText("7");
        // One tap on the break stepper; the upload below shows a break of 5, so one step is five
        // minutes.
        screen.findViewById(R.id.time_stepper).findViewById(R.id.plus_btn).performClick();
        screen.findViewById(R.id.btn_save).performClick();
        // Lets the save work posted to the looper finish before the screen and the stored values
        // are checked.
        idle();

        assertTrue(screen.isFinishing());
        assertEquals(1012, location(21).getKilometers());
        // The check-out test expects state 2 after check-out, against the 1 seen here after
        // check-in.
        assertEquals(1, location(21).getState());
        sync();
        JsonObject remote = SERVER.report(1).getAsJsonArray("dayreport_locations").get(0).getAsJsonObject();
        assertEquals("1012", remote.get("kilometers").getAsString());
        assertEquals(7, remote.get("rental_km").getAsInt());
        // kilometers and break come back as strings, rental_km as a number.
        assertEquals("5", remote.get("break").getAsString());
        assertNotNull(remote.get("time_arrival"));
    }

    @Test
    public void checkOutSplitsTheVisitOverTheProjectsAndUploadsItsTimeLog() throws Exception {
        logInAndSync();
        DayReportCheckIn.create(today(), 1000);
        LocationCheckIn.create(location(21), 1010, 0, 0);
        // Backdates the arrival by 47 minutes so the check-out screen has a known visit length.
        Realm.getDefaultInstance().executeTransaction(r -> location(21).setArrivalTime(new Date(System.currentTimeMillis() - 47 * 60 * 1000)));
        // Saving each item's questionnaire state completes every project; without it the check-out
        // tap shows the incomplete dialog as in the first test.
        for (LocalDayReportItem item : location(21).getDayReportItems()) {
            item.save(QuestionnaireState.get(item.getId()), null);
        }
        LocationActivity location = locationScreen(21);
        location.findViewById(R.id.btn_container).performClick();
        CheckOutActivity screen = start(CheckOutActivity.class, nextIntent());
        RecyclerView rows = screen.findViewById(R.id.recycler_view);

        // 47 minutes round to 45, all on the first project until the others take steps of 5.
        assertEquals("00:45", text(screen, R.id.total_time));
        // Before any edits the first project holds the whole 45 minutes and the other rows hold
        // zero.
        assertEquals("[Meterkast vervangen|00:45, Inspectie|-|00:00|+, Pauze|-|00:00|+]", rows(rows).toString());
        // Two plus taps on the second project and one on the break each take five minutes from the
        // first project: 45 - 10 - 5 = 30.
        rows.getChildAt(1).findViewById(R.id.plus_btn).performClick();
        rows.getChildAt(1).findViewById(R.id.plus_btn).performClick();
        rows.getChildAt(2).findViewById(R.id.plus_btn).performClick();
        assertEquals("[Meterkast vervangen|00:30, Inspectie|-|00:10|+, Pauze|-|00:05|+]", rows(rows).toString());
        ((EditText) screen.findViewById(R.id.description)).setText("Sleutel bij de buren");
        screen.findViewById(R.id.btn_save).performClick();
        idle();

        assertTrue(screen.isFinishing());
        assertEquals(2, location(21).getState());
        // The check-out is kept as a local record until the next sync, after which the test
        // expects that table to be empty.
        assertEquals(1, Realm.getDefaultInstance().where(LocationCheckOut.class).findAll().size());
        sync();
        JsonObject timelog = SERVER.received("timelogs").get(0).getAsJsonObject();
        // The time log gives minutes per day report item plus the break, and 30 + 10 + 5 adds up
        // to the rounded 45.
        assertEquals("{\"hours_on_day_report_items\":[{\"dayreportitem_id\":101,\"minutes_on_project\":30},"
                + "{\"dayreportitem_id\":102,\"minutes_on_project\":10}],\"break\":5,\"dayreport_location_id\":21}", timelog.toString());
        JsonObject remote = SERVER.report(1).getAsJsonArray("dayreport_locations").get(0).getAsJsonObject();
        assertEquals("Sleutel bij de buren", remote.get("notes").getAsString());
        assertTrue(Realm.getDefaultInstance().where(LocationCheckOut.class).findAll().isEmpty());
    }
}
