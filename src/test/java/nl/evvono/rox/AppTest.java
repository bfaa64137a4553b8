package nl.evvono.rox;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import android.preference.PreferenceManager;

import backend.BackendServer;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.sync.SyncService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: the backend stand-in runs on 127.0.0.1 and the app reaches it through
 * its rox.endpoint setting; each test starts with the stand-in's data file and an empty store.
 * All tests share one graphics mode, so they share one sandbox and one stand-in (the signature
 * needs real graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static final String EMAIL = "jan@example.nl";
    static final BackendServer SERVER = startServer();

    private static BackendServer startServer() {
        try {
            BackendServer server = new BackendServer(0);
            System.setProperty("rox.endpoint", server.endpoint());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetBackend() throws IOException {
        SERVER.reset();
    }

    static Realm realm() {
        return Realm.getDefaultInstance();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The state LoginActivity leaves behind: the account with its token, the upgrade flag and a
     * fresh SyncStatus.
     */
    static Account logIn() {
        Account account = new Account(EMAIL, context().getString(R.string.sync_account_type));
        AccountManager.get(context()).addAccountExplicitly(account, SERVER.token(EMAIL), null);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("0_6_upgrade", true).apply();
        SyncStatus.createNew();
        return account;
    }

    /**
     * Does the sync framework's part: binds the sync service and starts a sync through its
     * binder, then waits for it to finish and runs what it posted to the main thread.
     */
    static void sync() throws Exception {
        Account account = AccountManager.get(context()).getAccountsByType(context().getString(R.string.sync_account_type))[0];
        Intent intent = new Intent("android.content.SyncAdapter").setClass(context(), SyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
        CountDownLatch done = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, context().getString(R.string.content_authority), account, new Bundle());
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("The sync did not finish");
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread's work until the condition holds, for answers that arrive from the
     * backend on other threads.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out");
        }
    }

    /**
     * Logs in and downloads the backend's data, as the first sync after a login does.
     */
    static Account logInAndSync() throws Exception {
        Account account = logIn();
        sync();
        return account;
    }

    /**
     * The rows of a list as the user reads them: the texts of each row joined by "|".
     */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && !texts(child).isEmpty()) {
                    texts.add(texts(child));
                }
            }
        }
        return String.join("|", texts);
    }

    static void clickRow(RecyclerView list, int position) {
        rows(list);
        list.getChildAt(position).performClick();
        idle();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Picks an item of the latest list dialog as a tap on its row does.
     */
    static void pickDialogItem(int position) {
        RecyclerView items = dialog().getRecyclerView();
        rows(items);
        items.getChildAt(position).performClick();
        idle();
    }

    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts the app as the launcher does: the activity the manifest names for MAIN/LAUNCHER.
     */
    static Activity launchApp() throws ClassNotFoundException {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /**
     * An activity to start screens from, as the app's own screens do.
     */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T nextActivity(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
