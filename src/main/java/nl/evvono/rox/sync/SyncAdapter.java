/*
 * Runs a background sync for the app's account. onPerformSync marks sync as in progress in a
 * stored SyncStatus record and shows an ongoing notification. When the account is valid it uploads
 * local data and then downloads remote data. It then clears the in-progress flag, records the sync
 * time and removes the notification. requestSync asks the system to schedule an expedited sync for
 * the single account of the app's account type.
 */
package nl.evvono.rox.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import io.realm.Realm;

import java.util.Date;
import java.util.Objects;

import nl.evvono.rox.R;
import nl.evvono.rox.backend.Backend2;
import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.util.Timing;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = SyncAdapter.class.getSimpleName();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {
        Log.i(TAG, "Performing sync");
        startProgress();
        Timing.start("Sync");
        Backend2 backend = new Backend2(getContext(), account);
        // With an invalid account both steps are skipped, but endProgress still runs and records a
        // last sync time.
        if (backend.accountIsValid()) {
            // The upload blocks until its pending calls finish or time out, so the download starts
            // only afterwards.
            AsyncDataUploader.run(backend, getContext().getContentResolver());
            AsyncDataDownloader.run(backend);
        }
        Timing.end("Sync");
        endProgress();
        Log.i(TAG, "Sync done");
    }

    private void startProgress() {

        // Update SyncStatus
        Realm defaultRealm = Realm.getDefaultInstance();
        // findFirst takes the first SyncStatus row, and one is created if none exists, so the flag
        // is always written.
        defaultRealm.executeTransaction(realm -> {
            SyncStatus status = realm.where(SyncStatus.class).findFirst();
            if (status == null) {
                status = realm.createObject(SyncStatus.class);
            }
            status.setInProgress(true);
        });
        defaultRealm.close();

        // Update notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getContext(), createNotificationChannel())
                        .setContentTitle(getContext().getString(R.string.sync_notification_title))
                        .setSmallIcon(R.drawable.ic_sync)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setOngoing(true)
                        .setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.primary, null))
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setProgress(0, 0, true);
        // Notification id 666 is shared with endProgress, which cancels the same notification;
        // both must keep the same id.
        NotificationManagerCompat.from(getContext()).notify(666, builder.build());
    }

    private void endProgress() {

        // Update SyncStatus
        Realm defaultRealm = Realm.getDefaultInstance();
        defaultRealm.executeTransaction(realm -> {
            SyncStatus status = realm.where(SyncStatus.class).findFirst();
            if (status == null) {
                status = realm.createObject(SyncStatus.class);
            }
            status.setInProgress(false);
            // lastSync is set in the same transaction that clears the in-progress flag.
            status.setLastSync(new Date());
        });
        defaultRealm.close();

        // Cancel notification
        NotificationManagerCompat.from(getContext()).cancel(666);
    }

    /**
     * Returns the channel id for the notification builder; on Android 8.0 and later it also
     * registers the channel with low importance and public lockscreen visibility, and on earlier
     * versions the id is returned without registration.
     */
    private String createNotificationChannel() {

        // Create notification channel ID
        String channelId = "rox_sync_status";

        // Create notification channel name
        String channelName = getContext().getString(R.string.sync_notification_channel);

        // Notification channel was introduced in Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager =
                    (NotificationManager) Objects.requireNonNull(getContext().getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.createNotificationChannel(channel);
        }

        return channelId;
    }

    public static void requestSync(Context context) {
        if (context == null) {
            return;
        }
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.sync_account_type));
        // Requests a sync only when exactly one account of the type exists; zero or several
        // accounts request nothing.
        if (accounts.length == 1) {
            Bundle bundle = new Bundle();
            // Expedited asks the system to start the sync now, and do-not-retry keeps a failed
            // sync from being rescheduled automatically.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            ContentResolver.requestSync(accounts[0], context.getString(R.string.content_authority), bundle);
            Log.i(TAG, "Requested sync from content resolver");
        }
    }

}
