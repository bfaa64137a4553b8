/*
 * Hosts the main screen once a sync account exists, and sends the user to LoginActivity otherwise.
 * When exactly one account exists but the "0_6_upgrade" flag is unset, it removes that account,
 * deletes all local Realm data and forces a new login. Otherwise it schedules hourly sync, builds
 * the bottom-navigation pager and watches the stored SyncStatus record. A blocking wait dialog
 * stays open until that record has a last-sync time.
 */
package nl.evvono.rox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.evvono.rox.fragments.DayReportFragment;
import nl.evvono.rox.fragments.ProjectsFragment;
import nl.evvono.rox.fragments.RootDeclarationFragment;
import nl.evvono.rox.fragments.SettingsFragment;
import nl.evvono.rox.fragments.TodayFragment;
import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.util.BottomNavigationBar;

import org.joda.time.DateTime;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra key, prefixed with the class name so it cannot collide with other extras;
     * LoginActivity fills it with the session token.
     */
    public static final String EXTRA_SESSION_ID = MainActivity.class.getCanonicalName() + ".SESSION_ID";

    private MaterialDialog mWaitDialog;
    private SyncStatus mSyncStatus;
    private Realm mRealm;
    /**
     * Held in a field so the same listener instance can be removed in onDestroy.
     */
    private final RealmChangeListener<SyncStatus> mSyncStatusListener = syncStatus -> showOrHideDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.sync_account_type));
        // Zero accounts or more than one both lead back to the login screen.
        if(accounts.length == 1) {
            if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("0_6_upgrade", false)) {
                //User is still using an old version - force clear it
                accountManager.removeAccount(accounts[0], null, null, null);
                Realm realm = Realm.getDefaultInstance();
                // Deletes every Realm object so data from the removed account does not survive
                // into the next login.
                realm.executeTransaction(Realm::deleteAll);
                realm.close();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
            else {
                // createDialog must run before showOrHideDialog, which is called below and by the
                // change listener, because both use mWaitDialog.
                setupSync(accounts[0]);
                initNavigation();
                createDialog();

                mRealm = Realm.getDefaultInstance();
                mSyncStatus = mRealm.where(SyncStatus.class).findFirst();
                // A fresh install has no SyncStatus row yet, so one is created; its empty
                // last-sync time makes the wait dialog appear.
                if(mSyncStatus == null) {
                    mRealm.beginTransaction();
                    mSyncStatus = mRealm.createObject(SyncStatus.class);
                    mRealm.commitTransaction();
                }
                mSyncStatus.addChangeListener(mSyncStatusListener);
                // Called once directly because the change listener fires only on later changes.
                showOrHideDialog();
            }
        }
        else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mRealm is set only in the branch that also sets mSyncStatus, so the listener can be
        // removed without a null check.
        if (mRealm != null) {
            mSyncStatus.removeChangeListener(mSyncStatusListener);
            mRealm.close();
        }
    }

    /**
     * Turns on automatic sync for the account and makes sure an hourly periodic sync exists. Only
     * the first registered periodic sync is inspected: if none exists or its period is not 3600
     * seconds, an hourly one is added. When it already matches, an immediate sync is requested
     * instead.
     */
    private void setupSync(Account account) {
        String authority = getString(R.string.content_authority);
        ContentResolver.setSyncAutomatically(account, authority, true);
        List<PeriodicSync> syncList = ContentResolver.getPeriodicSyncs(account, authority);
        if(syncList.isEmpty() || syncList.get(0).period != 3600) {
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, 3600);
        }
        else {
            // Expedited runs the one-off sync right away, and do-not-retry keeps a failed run from
            // being rescheduled.
            Bundle settings = new Bundle();
            settings.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settings.putBoolean(
                    ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            ContentResolver.requestSync(account, authority, settings);
        }
    }

    private void initNavigation() {
        ViewPager viewPager = findViewById(R.id.view_pager);
        BottomNavigationBar bottomNavigationBar = findViewById(R.id.nav_view);

        // The adapter is an inner class of the navigation bar, so it is created through that bar
        // instance; requireNonNull fails fast if the layout lacks the view.
        viewPager.setAdapter(
                Objects.requireNonNull(
                        bottomNavigationBar).new NavigationViewPagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public Fragment createFragmentForMenuItem(int menuItemId) {
                        switch (menuItemId) {
                            case R.id.nav_declare:
                                return new RootDeclarationFragment();
                            case R.id.nav_archive:
                                return new DayReportFragment();
                            case R.id.nav_home:
                                return new TodayFragment();
                            case R.id.nav_reports:
                                return new ProjectsFragment();
                            case R.id.nav_settings:
                                return new SettingsFragment();
                        }
                        // Any menu id not listed above yields no fragment.
                        return null;
                    }
                }
        );

        bottomNavigationBar.setupWithViewPager(viewPager);
        // Sets the action bar title whenever the visible page changes.
        bottomNavigationBar.setOnFragmentChangeListener((menuItemId, fragment) -> {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                switch (menuItemId) {
                    case R.id.nav_archive:
                        actionBar.setTitle(R.string.archive);
                        break;
                    case R.id.nav_declare:
                        actionBar.setTitle(R.string.billings);
                        break;
                    case R.id.nav_home:
                        // The home title embeds today's date as a day and full month name in
                        // Dutch, for example "5 maart".
                        actionBar.setTitle(
                                getString(R.string.locations_for, DateTime.now().toString("d MMMM", Locale.forLanguageTag("nl-NL")))
                        );
                        break;
                    case R.id.nav_reports:
                        actionBar.setTitle(R.string.active_projects);
                        break;
                    case R.id.nav_settings:
                        actionBar.setTitle(R.string.settings);
                        break;
                }
            }
        });

        // Position 2 is opened first; which fragment that is depends on the order in which the
        // adapter maps menu items.
        viewPager.setCurrentItem(2);
    }

    private void createDialog() {

        // Built with an indeterminate spinner and cannot be dismissed by the user, so it blocks
        // the screen until showOrHideDialog closes it.
        mWaitDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .title("Nieuwe inlog")
                .content("Een moment geduld terwijl de gegevens worden opgehaald")
                .cancelable(false)
                .build();
    }

    private void showOrHideDialog(){
        // The row can be deleted while the activity lives, so it is read only while still valid.
        if(mSyncStatus.isValid()) {
            // No last-sync time means the first sync has not finished, so the dialog is shown. The
            // isShowing checks keep repeated change events from showing or dismissing it twice.
            if (mSyncStatus.getLastSync() == null && !mWaitDialog.isShowing()) {
                mWaitDialog.show();
            } else if (mSyncStatus.getLastSync() != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
        }
    }
}
