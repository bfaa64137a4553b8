/*
 * Drives the main screen after a login and first sync, finds a tab's list by its fragment type,
 * and checks the rows it shows and the screen a tapped row opens. The archive test expects the
 * three reports in id order, the first row in bold, and a tap on the second row to open a day
 * screen with that report's date, location and project. The projects test expects two projects
 * and, from the second row, a project screen with its details, one document and three visits
 * listed from report 3 down to report 1.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import nl.evvono.rox.fragments.DayReportFragment;
import nl.evvono.rox.fragments.ProjectsFragment;
import nl.evvono.rox.model.LocalDayReport;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The archive and projects tabs with the screens they open.
 */
public class ListsTest extends AppTest {

    /**
     * Takes the first attached fragment of the given class and returns its recycler view; it
     * throws if that fragment is not attached or has no view yet, so the activity must be fully
     * set up first.
     */
    private static RecyclerView tabList(MainActivity main, Class<? extends Fragment> tab) {
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(tab::isInstance).findFirst().get().getView().findViewById(R.id.recycler_view);
    }

    /**
     * Reads the stored report's formatted date so that expectations follow whatever day the synced
     * data gives instead of a fixed string; it throws if no report with that id is stored.
     */
    private static String date(int reportId) {
        return Realm.getDefaultInstance().where(LocalDayReport.class).equalTo("mId", reportId).findFirst().getFormattedDate();
    }

    @Test
    public void archiveListsEveryReportWithTodayInBoldAndOpensADay() throws Exception {
        logInAndSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = tabList(main, DayReportFragment.class);

        assertEquals("[" + date(1) + "|Gepland, " + date(2) + "|Afgerond, " + date(3) + "|Afgerond]", rows(list).toString());
        Spanned today = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.primary_text)).getText();
        // Only the first StyleSpan is checked, so the row's text must carry at least one or the
        // indexing throws.
        assertEquals(Typeface.BOLD, today.getSpans(0, today.length(), StyleSpan.class)[0].getStyle());

        clickRow(list, 1);
        DayActivity day = start(DayActivity.class, nextIntent());
        assertEquals(date(2), text(day, R.id.date));
        assertEquals("[Werkplaats West|Industrieweg 3\n3442 AB Woerden]", rows(day.findViewById(R.id.locs_recycler_view)).toString());
        assertEquals("[Renovatie Stationsweg|In uitvoering]", rows(day.findViewById(R.id.projects_recycler_view)).toString());
    }

    @Test
    public void projectsTabListsActiveProjectsByNameAndOpensOne() throws Exception {
        logInAndSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = tabList(main, ProjectsFragment.class);

        assertEquals("[Onderhoud Kade|In uitvoering, Renovatie Stationsweg|In uitvoering]", rows(list).toString());
        clickRow(list, 1);
        ReadProjectActivity project = start(ReadProjectActivity.class, nextIntent());

        assertEquals("Renovatie Stationsweg", text(project, R.id.name));
        assertEquals("In uitvoering", text(project, R.id.status));
        assertEquals("Renovatie van de meterkast.", text(project, R.id.description));
        assertEquals("[Tekening meterkast.pdf]", rows(project.findViewById(R.id.docs_recycler_view)).toString());
        String address = "Stationsweg 12A\n3511 AB Utrecht";
        // Each visit row joins the report date, location name and address, and the expected order
        // runs from report 3 to report 1.
        assertEquals("[" + date(3) + "|Kantoor Zuid|" + address + ", " + date(2) + "|Werkplaats West|Industrieweg 3\n3442 AB Woerden, "
                + date(1) + "|Kantoor Zuid|" + address + "]", rows(project.findViewById(R.id.locs_recycler_view)).toString());
    }
}
