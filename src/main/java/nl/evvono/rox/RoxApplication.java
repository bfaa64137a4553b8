/*
 * Sets up process-wide state before any screen runs: Joda-Time initialisation, a fixed
 * Europe/Amsterdam default time zone, and the default Realm configuration that each
 * Realm.getDefaultInstance call uses.
 */
package nl.evvono.rox;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTimeZone;

public class RoxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Amsterdam"));

        Realm.init(this);

        // Writes are allowed on the UI thread, and a schema change that would need a migration
        // deletes the stored database instead.
        final RealmConfiguration config = new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .deleteRealmIfMigrationNeeded()
                .build();

        Realm.setDefaultConfiguration(config);
    }
}
