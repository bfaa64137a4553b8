/*
 * Shows app information, sync state and account actions: the version, a link to the store listing,
 * a sync-now control, the last sync time and a log-out confirmation. It keeps one SyncStatus
 * object from the default Realm with a change listener, and onDataChanged repaints the status on
 * start and whenever that object changes. While a sync runs, the sync-now control is dimmed and
 * does nothing. Otherwise it requests a sync, and the status turns red if any local records wait
 * to be sent or green if none do. Logging out removes the sync account, wipes the database and
 * returns to the login screen.
 */
package nl.evvono.rox.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.Locale;

import nl.evvono.rox.LoginActivity;
import nl.evvono.rox.R;
import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.DayReportCheckOut;
import nl.evvono.rox.model.ExpenseDeclaration;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocationCheckIn;
import nl.evvono.rox.model.LocationCheckOut;
import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.model.TimeDeclaration;
import nl.evvono.rox.sync.SyncAdapter;

import org.joda.time.DateTime;

public class SettingsFragment extends Fragment {
    private static final Uri PLAY_STORE = Uri.parse("https://play.google.com/store/apps/details?id=nl.evvono.rox");

    private SyncStatus mSyncStatus;
    private Realm mRealm;
    /**
     * Kept as a field so the same listener instance can be removed in onDestroyView.
     */
    private final RealmChangeListener<SyncStatus> mSyncStatusListener = obj -> onDataChanged();

    private View mSyncNowBtn;
    private TextView mSyncNowText;
    private TextView mSyncStatusView;
    private TextView mLastSyncView;

    private int mTextColorYellow;
    private int mTextColorGreen;
    private int mTextColorRed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_info, container, false);
        mSyncStatusView = view.findViewById(R.id.sync_status);
        mLastSyncView = view.findViewById(R.id.last_sync);

        mSyncNowBtn = view.findViewById(R.id.sync_now);
        mSyncNowText = view.findViewById(R.id.sync_now_text);

        View playStoreBtn = view.findViewById(R.id.app_version_btn);
        playStoreBtn.setOnClickListener(v -> {
            Intent webActivity = new Intent(Intent.ACTION_VIEW, PLAY_STORE);
            v.getContext().startActivity(webActivity);
        });

        View logoutBtn = view.findViewById(R.id.log_out);
        logoutBtn.setOnClickListener((v) -> new MaterialDialog.Builder(v.getContext())
                .positiveText(R.string.log_out)
                .negativeText(R.string.stay_logged_in)
                .title(R.string.confirm)
                .content(R.string.log_out_warning)
                .cancelable(true)
                .onPositive((d, a) -> onLogout())
                .build()
                .show());

        TextView appVersion = view.findViewById(R.id.app_version);
        try {
            PackageInfo pInfo = view.getContext().getPackageManager().getPackageInfo(view.getContext().getPackageName(), 0);
            // The version name and version code fill the string's placeholders; if the package
            // lookup fails, the app name is shown instead.
            appVersion.setText(getString(R.string.app_version, pInfo.versionName, pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            appVersion.setText(R.string.app_name);
        }

        mTextColorYellow = ResourcesCompat.getColor(getResources(), R.color.yellow, null);
        mTextColorGreen = ResourcesCompat.getColor(getResources(), R.color.accent, null);
        mTextColorRed = ResourcesCompat.getColor(getResources(), android.R.color.holo_red_dark, null);

        mRealm = Realm.getDefaultInstance();
        // Only the first SyncStatus row is read and watched.
        mSyncStatus = mRealm.where(SyncStatus.class).findFirst();
        mSyncStatus.addChangeListener(mSyncStatusListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSyncStatus.removeChangeListener(mSyncStatusListener);
        mRealm.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        onDataChanged();
    }

    private void onDataChanged() {
        // Returns early once the object is no longer valid, for example after the Realm is closed
        // or the row is deleted.
        if (!mSyncStatus.isValid()) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        if (mSyncStatus.isInProgress()) {
            setStatus(R.string.currently_syncing, mTextColorYellow);

            // Clearing the listener makes the control do nothing while syncing, and the secondary
            // text color is the only visual cue.
            mSyncNowBtn.setOnClickListener(null);
            mSyncNowText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.secondaryText, null));
        } else {
            mSyncNowBtn.setOnClickListener((v) -> SyncAdapter.requestSync(v.getContext()));
            mSyncNowText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.primaryText, null));

            // A separate Realm instance is opened for these checks and closed right after them.
            Realm realm = Realm.getDefaultInstance();
            // Any stored check-in, check-out, expense or time declaration, or any day report item
            // with a non-null mUuid, counts as a local change. The checks stop at the first
            // non-empty one.
            if (!realm.where(DayReportCheckIn.class).findAll().isEmpty()
                    || !realm.where(DayReportCheckOut.class).findAll().isEmpty()
                    || !realm.where(LocationCheckIn.class).findAll().isEmpty()
                    || !realm.where(LocationCheckOut.class).findAll().isEmpty()
                    || !realm.where(ExpenseDeclaration.class).findAll().isEmpty()
                    || !realm.where(TimeDeclaration.class).findAll().isEmpty()
                    || !realm.where(LocalDayReportItem.class).isNotNull("mUuid").findAll().isEmpty()) {
                setStatus(R.string.local_changes, mTextColorRed);
            } else {
                setStatus(R.string.up_to_date, mTextColorGreen);
            }
            realm.close();
        }

        if (mSyncStatus.getLastSync() != null && getContext() != null) {
            // Formatted as the day, the full month name, a literal word and 24-hour time, for
            // example 5 maart om 14:30.
            mLastSyncView.setText((new DateTime(mSyncStatus.getLastSync()).toString("d MMMM 'om' HH:mm", Locale.forLanguageTag("NL-nl"))));
        } else {
            mLastSyncView.setText(R.string.never);
        }
    }

    private void setStatus(int stringId, int color) {
        if (getContext() != null) {
            mSyncStatusView.setText(stringId);
            mSyncStatusView.setTextColor(color);
        }
    }

    private void onLogout() {
        if (getActivity() == null) {
            return;
        }

        AccountManager accountManager = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
        // Accounts are matched by the type held in the sync_account_type string resource.
        Account[] accounts = accountManager.getAccountsByType(getActivity().getString(R.string.sync_account_type));
        // The account is removed only when exactly one of this type exists; with none or several,
        // no account is removed but the data is still wiped.
        if (accounts.length == 1) {
            accountManager.removeAccount(accounts[0], null, null, null);
        }

        Realm defaultRealm = Realm.getDefaultInstance();
        // Deletes every object in the default Realm inside one transaction before moving to login.
        defaultRealm.executeTransaction(Realm::deleteAll);
        defaultRealm.close();

        startActivity(new Intent(getContext(), LoginActivity.class));
        // Finishing the host activity removes it from the back stack, so going back from the login
        // screen does not return here.
        getActivity().finish();
    }
}
