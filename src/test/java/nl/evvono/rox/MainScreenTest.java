/*
 * Checks the main screen after login: five pager pages opening on page 2, a title with today's
 * date in Dutch, a wait dialog until the first sync ends, and a title for each bottom tab. A
 * destroyed main screen is then expected to show no dialog when the stored sync status changes.
 * The second test clears the default preferences and expects the screen to remove the account and
 * stored reports and open login.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.preference.PreferenceManager;

import androidx.viewpager.widget.ViewPager;

import io.realm.Realm;

import java.util.Locale;

import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.util.BottomNavigationBar;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

    @Test
    public void mainScreenOpensOnTodayWithFiveTitledTabsAndWaitsForTheFirstSync() throws Exception {
        logIn();
        // The controller is kept so the screen can later be paused, stopped and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();

        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Built from the current clock in the Dutch locale, so the expected title matches whatever
        // day the test runs.
        String today = DateTime.now().toString("d MMMM", Locale.forLanguageTag("nl-NL"));
        assertEquals("Locaties voor " + today, main.getSupportActionBar().getTitle().toString());

        // The wait dialog shows from the start until the first sync ends.
        assertTrue(dialog().isShowing());
        sync();
        assertFalse(dialog().isShowing());

        BottomNavigationBar bar = main.findViewById(R.id.nav_view);
        // The four tabs other than the one on page 2; settings comes last and leaves the pager on
        // page 4.
        int[] tabs = {R.id.nav_declare, R.id.nav_archive, R.id.nav_reports, R.id.nav_settings};
        String[] titles = {"Declaraties", "Archief", "Actieve projecten", "Instellingen"};
        for (int i = 0; i < tabs.length; i++) {
            bar.setSelectedItemId(tabs[i]);
            idle();
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
        }
        assertEquals(4, pager.getCurrentItem());

        // A closed main screen no longer answers sync status changes.
        controller.pause().stop().destroy();
        // Resets the recorded dialogs so that any dialog seen after this comes from the status
        // change.
        ShadowDialog.reset();
        SyncStatus status = realm().where(SyncStatus.class).findFirst();
        // Clearing the last sync time changes the stored sync status; with the screen destroyed,
        // no dialog may follow.
        realm().executeTransaction(r -> status.setLastSync(null));
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAccountWithoutTheUpgradeFlagIsWiped() throws Exception {
        logInAndSync();
        // Removing every default preference also removes the upgrade flag the test name refers to.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().apply();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(0, AccountManager.get(context()).getAccounts().length);
        assertTrue(Realm.getDefaultInstance().where(LocalDayReport.class).findAll().isEmpty());
        nextActivity(main, LoginActivity.class);
    }
}
