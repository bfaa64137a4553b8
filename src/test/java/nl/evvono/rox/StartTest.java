package nl.evvono.rox;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void launcherSendsAUserWithoutAccountToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        nextActivity(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }
}
