/*
 * Walks through the settings tab of MainActivity after a login and sync. It reads the version and
 * sync labels, changes pending data and SyncStatus to see the label follow, then presses the sync
 * and version buttons, and finally logs out through the confirmation dialog. idle() after each
 * Realm write lets the change listeners, which a commit posts to the Looper, update the labels
 * before they are read.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import io.realm.Realm;

import java.util.Locale;

import nl.evvono.rox.fragments.SettingsFragment;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.model.TimeDeclaration;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class SettingsTest extends AppTest {

    @Test
    public void settingsShowVersionAndSyncStateAndLogOutWipesEverything() throws Exception {
        Account account = logInAndSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsFragment).findFirst().get().getView();
        TextView state = tab.findViewById(R.id.sync_status);
        SyncStatus status = Realm.getDefaultInstance().where(SyncStatus.class).findFirst();

        assertEquals("Versie 0.6.0 (6)", ((TextView) tab.findViewById(R.id.app_version)).getText().toString());
        // Right after a full sync nothing is pending, so the label reads "Bijgewerkt".
        assertEquals("Bijgewerkt", state.getText().toString());
        // The last-sync line formats the SyncStatus time in Dutch as day, month name, 'om' and
        // time.
        assertEquals(new DateTime(status.getLastSync()).toString("d MMMM 'om' HH:mm", Locale.forLanguageTag("nl-NL")),
                ((TextView) tab.findViewById(R.id.last_sync)).getText().toString());

        TimeDeclaration.create(102, 30, "");
        idle();
        // An unsent time declaration switches the label to local changes.
        assertEquals("Lokale wijzigingen", state.getText().toString());
        Realm.getDefaultInstance().executeTransaction(r -> status.setInProgress(true));
        idle();
        // The in-progress flag wins over the pending declaration, which is still stored.
        assertEquals("Bezig met synchroniseren", state.getText().toString());
        Realm.getDefaultInstance().executeTransaction(r -> status.setInProgress(false));
        idle();

        // Sync requests are counted before the click, so the check is relative to whatever the
        // login already requested.
        int requests = ShadowContentResolver.getStatus(account, main.getString(R.string.content_authority)).syncRequests;
        tab.findViewById(R.id.sync_now).performClick();
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account, main.getString(R.string.content_authority)).syncRequests);
        tab.findViewById(R.id.app_version_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());

        tab.findViewById(R.id.log_out).performClick();
        assertEquals(main.getString(R.string.log_out_warning), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // idle() lets the wipe finish before the accounts, the store and the next intent are
        // checked.
        idle();

        assertEquals(0, AccountManager.get(context()).getAccounts().length);
        assertTrue(Realm.getDefaultInstance().where(LocalDayReport.class).findAll().isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
    }
}
