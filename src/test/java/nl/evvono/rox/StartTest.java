/*
 * Checks that launching the app with no account opens MainActivity, which starts LoginActivity and
 * finishes itself.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherSendsAUserWithoutAccountToLogin() throws Exception {
        Activity main = launchApp();

        assertTrue(main instanceof MainActivity);
        nextActivity(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }
}
