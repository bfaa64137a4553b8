/*
 * Checks the app's business rules. Each test starts with logInAndSync(), then changes local model
 * objects through their create methods or edits the JSON that SERVER holds, and asserts on model
 * getters, rendered RecyclerView rows or what SERVER received. The check-out test builds
 * CheckOutActivity from the intent captured by nextIntent(). The questionnaire test opens
 * ProjectActivity through ProjectTest's helper, so what that screen shows depends on state written
 * just before. Tests that edit SERVER data call sync() again before asserting.
 */
package nl.evvono.rox;

import static nl.evvono.rox.DayTest.location;
import static nl.evvono.rox.DayTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;


import java.util.Arrays;
import java.util.Date;

import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalProject;
import nl.evvono.rox.model.LocalQuestion;
import nl.evvono.rox.model.LocationCheckIn;
import nl.evvono.rox.model.QuestionnaireState;
import nl.evvono.rox.model.TimeDeclaration;

import org.junit.Test;

/**
 * The rules the jobs rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void odometerMinimumsAreTheHighestReadingsOfTheDay() throws Exception {
        logInAndSync();
        // Right after the sync, with no check-in yet, the minimum odometer is 0.
        assertEquals(0, today().getMinOdo());

        DayReportCheckIn.create(today(), 1000);
        assertEquals(1000, today().getMinOdo());
        // The day's start reading sets the minimum but gives no rental reading, so the rental
        // minimum stays 0.
        assertEquals(0, today().getMinRentalOdo());
        LocationCheckIn.create(location(21), 1030, 40, 0);
        LocationCheckIn.create(location(22), 1020, 55, 0);
        // Worked case: readings 1000, 1030 and 1020 give 1030, the highest rather than the last,
        // and rental readings 40 and 55 give 55.
        assertEquals(1030, today().getMinOdo());
        assertEquals(55, today().getMinRentalOdo());
    }

    @Test
    public void checkOutStepsMoveTimeBetweenThePoolAndTheOtherRows() throws Exception {
        logInAndSync();
        DayReportCheckIn.create(today(), 1000);
        LocationCheckIn.create(location(21), 1010, 0, 0);
        // A visit of two minutes still counts one step of five.
        realm().executeTransaction(r -> location(21).setArrivalTime(new Date(System.currentTimeMillis() - 2 * 60 * 1000)));
        // The screen is built from the intent that launch() sent for location 21, taken with
        // nextIntent().
        CheckOutActivity.launch(host(), 21);
        CheckOutActivity screen = start(CheckOutActivity.class, nextIntent());
        RecyclerView rows = screen.findViewById(R.id.recycler_view);

        assertEquals("00:05", text(screen, R.id.total_time));
        rows(rows);
        // Row 0 is the pool and has no buttons in its row text. Plus on Inspectie moves the pool's
        // 5 minutes there, and the next plus, on Pauze, finds the pool at 00:00 and changes
        // nothing.
        rows.getChildAt(1).findViewById(R.id.plus_btn).performClick();
        rows.getChildAt(2).findViewById(R.id.plus_btn).performClick();
        // Rows read as label|time for the pool and label|-|time|+ for rows with buttons.
        assertEquals("[Meterkast vervangen|00:00, Inspectie|-|00:05|+, Pauze|-|00:00|+]", rows(rows).toString());
        // Below one step the row takes back the whole pool, which is empty here.
        rows.getChildAt(2).findViewById(R.id.minus_btn).performClick();
        // Minus on Inspectie hands its 5 minutes back to the pool, and the next minus on Pauze
        // leaves the pool and Inspectie at 00:00 with Pauze at 00:05.
        rows.getChildAt(1).findViewById(R.id.minus_btn).performClick();
        rows.getChildAt(2).findViewById(R.id.minus_btn).performClick();
        assertEquals("[Meterkast vervangen|00:00, Inspectie|-|00:00|+, Pauze|-|00:05|+]", rows(rows).toString());
    }

    @Test
    public void questionnaireStateKeepsOneAnswerPerQuestionAndDependentsFollowTheirAnswer() throws Exception {
        logInAndSync();
        LocalDayReportItem item = realm().where(LocalDayReportItem.class).equalTo("mId", 101).findFirst();
        LocalQuestion removed = item.getQuestions().get(0);
        LocalQuestion materials = item.getQuestions().get(2);
        LocalQuestion remark = item.getQuestions().get(6);
        // The state is keyed by item id 101, and the screen opened below shows the answers set
        // here.
        QuestionnaireState state = QuestionnaireState.get(101);

        state.setAnswer(removed, removed.getAnswers().get(1));
        // A second setAnswer on the same question replaces the first, so answer 1 followed by
        // answer 0 leaves only "Ja".
        state.setAnswer(removed, removed.getAnswers().get(0));
        assertEquals("Ja", state.getAnswerText(removed));
        assertFalse(state.hasAnswer(702));
        state.setAnswers(materials, Arrays.asList(materials.getAnswers().get(1), materials.getAnswers().get(0)));
        // Several answers come back as one text, one per line.
        assertEquals("Groepenkast\nKabel", state.getAnswerText(materials));
        state.setAnswer(remark, "");
        // An empty remark does not count as answered.
        assertFalse(state.isAnswered(remark));

        ProjectActivity screen = ProjectTest.openProjectAtCheckedInLocation();
        RecyclerView questions = screen.findViewById(R.id.recycler_view);
        // Item 101 has ten questions but only nine rows show, because one dependent question stays
        // hidden until its parent gets the answer that opens it.
        assertEquals(9, rows(questions).size());
        clickRow(questions, 0);
        pickDialogItem(1);
        // Picking answer 1 for the first question inserts its dependent at row 1.
        assertEquals("Waarom niet? *", rows(questions).get(1));
        clickRow(questions, 0);
        pickDialogItem(0);
        assertEquals(9, rows(questions).size());
        // Picking answer 0 again hides the dependent, and row 1 shows the materials answers set
        // through QuestionnaireState before the screen opened.
        assertEquals("Gebruikte materialen|Groepenkast\nKabel", rows(questions).get(1));
    }

    @Test
    public void downloaderCreatesNewUpdatesOutdatedAndDeletesObsoleteReports() throws Exception {
        logInAndSync();
        // These managed objects are fetched before the sync, so the assertions can see whether the
        // same instances were updated in place or deleted.
        LocalDayReport yesterday = realm().where(LocalDayReport.class).equalTo("mId", 2).findFirst();
        LocalDayReport older = realm().where(LocalDayReport.class).equalTo("mId", 3).findFirst();
        LocalProject renovation = realm().where(LocalProject.class).equalTo("mId", 201).findFirst();

        // Report 4 joins this account and report 3 leaves it, so report 4 should be created and
        // report 3 deleted.
        SERVER.report(4).addProperty("account", EMAIL);
        SERVER.report(3).addProperty("account", "piet@example.nl");
        SERVER.report(2).addProperty("status", "Gecontroleerd");
        // Equal timestamps count as up to date; only a newer one is downloaded again.
        SERVER.report(1).addProperty("status", "Gewijzigd");
        SERVER.report(2).addProperty("updated_at", "2099-01-01 10:00:00 +0100");
        // Yesterday's item moves to another project, which leaves the one it had as it is.
        SERVER.report(2).getAsJsonArray("dayreport-items").get(0).getAsJsonObject()
                .add("project", SERVER.report(1).getAsJsonArray("dayreport-items").get(1).getAsJsonObject().get("project"));
        sync();

        assertEquals("Gecontroleerd", yesterday.getStatus());
        assertEquals("Gepland", today().getStatus());
        // Report 3 now belongs to another account, so its local object is deleted and no longer
        // valid.
        assertFalse(older.isValid());
        assertEquals("Onderhoud Kade", realm().where(LocalDayReportItem.class).equalTo("mId", 104).findFirst().getProject().getName());
        assertEquals(201, renovation.getId());
        assertEquals("Renovatie Stationsweg", renovation.getName());
        // Three reports before the sync (1, 2, 3), minus report 3 and plus report 4, still leaves
        // three.
        assertEquals(3, realm().where(LocalDayReport.class).findAll().size());
        assertTrue(realm().where(LocalDayReport.class).equalTo("mId", 4).findFirst().getLocations().isEmpty());
    }

    @Test
    public void uploaderDeletesOnlyWhatTheBackendAccepted() throws Exception {
        logInAndSync();
        TimeDeclaration.create(102, 15, "Geaccepteerd");
        // SERVER answers the hours call with a 404 when the day_report_item_id is not in its data.
        TimeDeclaration.create(999, 15, "Onbekend project");
        DayReportCheckIn.create(today(), 1000);
        sync();

        assertNull(realm().where(DayReportCheckIn.class).findFirst());
        // Only the declaration for 999 is left, as its description shows.
        assertEquals(1, realm().where(TimeDeclaration.class).findAll().size());
        assertEquals("Onbekend project", realm().where(TimeDeclaration.class).findFirst().getDescription());
        JsonObject hours = SERVER.received("hours").get(0).getAsJsonObject();
        // The description travels as the comment field of the hours upload.
        assertEquals("Geaccepteerd", hours.get("comment").getAsString());
    }
}
