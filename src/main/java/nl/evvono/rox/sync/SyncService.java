package nl.evvono.rox.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the manifest registers for the sync framework: it hands out the SyncAdapter's
 * binder.
 */
public class SyncService extends Service {

    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
