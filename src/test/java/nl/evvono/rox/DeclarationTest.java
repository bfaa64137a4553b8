/*
 * Tests the declarations tab and the two declaration screens: cost declarations with a photo and
 * time declarations. Each test drives the screen through its checks by tapping save and reading
 * the snackbar, then looks at what Realm stored and what the backend received after sync(). The
 * asserted projects, items and ids come from the backend data that logInAndSync downloads.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.Locale;

import nl.evvono.rox.fragments.RootDeclarationFragment;
import nl.evvono.rox.model.ExpenseDeclaration;
import nl.evvono.rox.model.TimeDeclaration;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The declarations tab and its cost and time declarations.
 */
public class DeclarationTest extends AppTest {

    /**
     * Returns the snackbar text after the save click, or null when no snackbar is showing.
     */
    private static String save(android.app.Activity screen) {
        screen.findViewById(R.id.btn_save).performClick();
        idle();
        return snackbar(screen);
    }

    @Test
    public void declarationButtonsNeedAReportForTodayAndTheTabShowsTheDeadline() throws Exception {
        // This test logs in without syncing, so no report for today exists yet and both buttons
        // start disabled.
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RootDeclarationFragment).findFirst().get().getView();

        // The deadline is today's date, formatted "d MMMM" in Dutch, as the tab shows it.
        String today = DateTime.now().toString("d MMMM", Locale.forLanguageTag("nl-NL"));
        assertEquals(main.getString(R.string.declaration_deadline, today), ((TextView) tab.findViewById(R.id.deadline)).getText().toString());
        assertFalse(tab.findViewById(R.id.new_costs_button).isEnabled());
        assertFalse(tab.findViewById(R.id.new_hours_button).isEnabled());

        // Once the sync has stored today's report, both declaration buttons are enabled and start
        // their screens.
        sync();
        assertTrue(tab.findViewById(R.id.new_costs_button).isEnabled());
        tab.findViewById(R.id.new_hours_button).performClick();
        assertEquals(NewTimeDeclarationActivity.class.getName(), nextIntent().getComponent().getClassName());
        tab.findViewById(R.id.new_costs_button).performClick();
        start(NewDeclarationActivity.class, nextIntent());
    }

    @Test
    public void costDeclarationChecksEachFieldThenStoresAndUploadsItWithItsPhoto() throws Exception {
        logInAndSync();
        NewDeclarationActivity.launch(host(), 1);
        NewDeclarationActivity screen = start(NewDeclarationActivity.class, nextIntent());

        // The checks run in a fixed order: type, then amount, picture and asset. Each save reports
        // only the first field that is missing.
        assertEquals(screen.getString(R.string.error_select_decl_type), save(screen));
        screen.findViewById(R.id.type_selector).performClick();
        assertEquals("[Brandstof, Materiaal, Parkeren]", dialog().getItems().toString());
        pickDialogItem(2);
        assertEquals("Parkeren", text(screen, R.id.declaration_type));
        ((EditText) screen.findViewById(R.id.amount)).setText("0,01");
        // "0,01" is refused as an amount, while "12,5" passes and is stored with two decimals as
        // "12.50".
        assertEquals(screen.getString(R.string.error_insert_amount), save(screen));
        ((EditText) screen.findViewById(R.id.amount)).setText("12,5");
        assertEquals(screen.getString(R.string.error_add_picture), save(screen));
        ProjectTest.addPhoto(screen, ProjectTest.photo());
        assertEquals(screen.getString(R.string.error_select_asset), save(screen));

        RecyclerView assets = screen.findViewById(R.id.recycler_view);
        assertEquals("[Renovatie Stationsweg, Onderhoud Kade, Nieuwbouw Kade]", rows(assets).toString());
        // Row 1 is "Onderhoud Kade", which the test expects to store as project 202.
        clickRow(assets, 1);
        ((EditText) screen.findViewById(R.id.description)).setText("Parkeergarage");
        save(screen);

        assertTrue(screen.isFinishing());
        ExpenseDeclaration stored = Realm.getDefaultInstance().where(ExpenseDeclaration.class).findFirst();
        assertEquals("12.50", stored.getAmount());
        assertEquals(Integer.valueOf(202), stored.getProjectId());
        sync();
        JsonObject expense = SERVER.received("expenses").get(0).getAsJsonObject();
        assertEquals("12.50", expense.get("amount_incl_vat").getAsString());
        assertEquals("Parkeren", expense.get("expense_type").getAsString());
        assertEquals("Parkeergarage", expense.get("description").getAsString());
        assertEquals("202", expense.get("project_id").getAsString());
        assertEquals("image", expense.getAsJsonObject("file").get("part").getAsString());
        // After the upload the declaration is removed from the store, so the list of stored
        // declarations is empty.
        assertTrue(Realm.getDefaultInstance().where(ExpenseDeclaration.class).findAll().isEmpty());
    }

    @Test
    public void aCostDeclarationForAReportThatIsGoneAsksForAProjectOrLocation() throws Exception {
        logInAndSync();
        // Report 99 is not in the synced data, so no project comes with it and an asset is still
        // required.
        NewDeclarationActivity.launch(host(), 99);
        NewDeclarationActivity screen = start(NewDeclarationActivity.class, nextIntent());

        screen.findViewById(R.id.type_selector).performClick();
        pickDialogItem(0);
        ((EditText) screen.findViewById(R.id.amount)).setText("12,5");
        ProjectTest.addPhoto(screen, ProjectTest.photo());
        assertEquals(screen.getString(R.string.error_select_asset), save(screen));
    }

    @Test
    public void timeDeclarationNeedsAProjectAndTimeThenIsStoredAndUploaded() throws Exception {
        logInAndSync();
        NewTimeDeclarationActivity.launch(host(), 1);
        NewTimeDeclarationActivity screen = start(NewTimeDeclarationActivity.class, nextIntent());

        assertEquals(screen.getString(R.string.error_select_project), save(screen));
        // Row 1 is the "Inspectie" item. Picking it shows the hours section and links day report
        // item 102.
        clickRow(screen.findViewById(R.id.recycler_view), 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hours_container).getVisibility());
        assertEquals("Inspectie", ((TextView) screen.findViewById(R.id.hours_container).findViewById(R.id.title)).getText().toString());
        assertEquals(screen.getString(R.string.error_input_time), save(screen));
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.plus_btn).performClick();
        }
        // Three taps on plus and one on minus leave 00:10, which is stored as 10 minutes.
        screen.findViewById(R.id.minus_btn).performClick();
        assertEquals("00:10", text(screen, R.id.time));
        ((EditText) screen.findViewById(R.id.description)).setText("Extra controle");
        save(screen);

        assertTrue(screen.isFinishing());
        TimeDeclaration stored = Realm.getDefaultInstance().where(TimeDeclaration.class).findFirst();
        assertEquals(Integer.valueOf(102), stored.getDayReportItemId());
        assertEquals(Integer.valueOf(10), stored.getMinutes());
        sync();
        // The upload sends hours, item id and comment as strings, in this field order.
        assertEquals("{\"hours\":\"10\",\"day_report_item_id\":\"102\",\"comment\":\"Extra controle\"}", SERVER.received("hours").get(0).toString());
    }
}
