/*
 * Fills the login form, taps the button and waits on the activity for the outcome of the request
 * to the test server. A right password leaves one account of the app's sync type, named after the
 * email, whose stored password is a token the server accepts, and opens the main screen. Local
 * checks put errors on the fields, a wrong password shows the 401 text, another status shows its
 * code, and a stopped server shows the no-network text; in none of these cases is an account
 * stored.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    /**
     * Set by each test before the helpers below read it.
     */
    private LoginActivity mActivity;

    /**
     * Sets both fields through their layouts and taps login; the request runs in the background,
     * so callers wait for its effect.
     */
    private void logInWith(String email, String password) {
        ((TextInputLayout) mActivity.findViewById(R.id.email_layout)).getEditText().setText(email);
        ((TextInputLayout) mActivity.findViewById(R.id.password_layout)).getEditText().setText(password);
        mActivity.findViewById(R.id.btn_login).performClick();
    }

    private CharSequence hint() {
        return ((TextView) mActivity.findViewById(R.id.hint)).getText();
    }

    @Test
    public void loginStoresTheAccountWithItsTokenAndOpensMain() throws Exception {
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        logInWith(EMAIL, "geheim123");
        // The activity finishing is the sign that the login succeeded.
        waitUntil(() -> mActivity.isFinishing());

        Account[] accounts = AccountManager.get(context()).getAccountsByType(context().getString(R.string.sync_account_type));
        assertEquals(1, accounts.length);
        assertEquals(EMAIL, accounts[0].name);
        // The account's password slot holds the server's token, which is then checked against the
        // server.
        String token = AccountManager.get(context()).getPassword(accounts[0]);
        assertEquals(200, check(token));
        nextActivity(mActivity, MainActivity.class);
    }

    /**
     * Calls the server's account check endpoint with the token in a header and returns only the
     * status code; 200 means the token is accepted.
     */
    private static int check(String token) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(SERVER.endpoint() + "/account/check").openConnection();
        connection.setRequestProperty("token", token);
        return connection.getResponseCode();
    }

    @Test
    public void inputChecksShowOnTheFieldsAndAWrongPasswordShowsThe401Text() throws Exception {
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextInputLayout email = mActivity.findViewById(R.id.email_layout);
        TextInputLayout password = mActivity.findViewById(R.id.password_layout);

        // Both values fail the local checks, so each field gets its own error.
        logInWith("jan@", "");
        assertEquals(mActivity.getString(R.string.enter_valid_email), email.getError());
        assertEquals(mActivity.getString(R.string.enter_valid_pass), password.getError());

        // After the first attempt both fields are checked again on every change.
        email.getEditText().setText("a@b");
        // "a@b" passes the email check, so the error clears as the text changes.
        assertNull(email.getError());

        logInWith(EMAIL, "fout");
        waitUntil(() -> hint().toString().equals(mActivity.getString(R.string.log_in_error_401)));
        assertEquals(0, AccountManager.get(context()).getAccounts().length);
    }

    @Test
    public void anotherStatusAndNoServerShowTheirOwnTexts() throws Exception {
        mActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        logInWith("kees@example.nl", "welkom02");
        // This text carries the status code the server returned for this login.
        waitUntil(() -> hint().toString().equals("Inloggen mislukt (fout 403)"));

        // Keeps the port so the server comes back on the same endpoint; the finally block restarts
        // it even when the wait fails, so later tests still have a server.
        int port = SERVER.port();
        SERVER.stop();
        try {
            logInWith(EMAIL, "geheim123");
            waitUntil(() -> hint().toString().equals(mActivity.getString(R.string.log_in_error_no_network)));
        } finally {
            SERVER.start(port);
        }
        assertEquals(0, AccountManager.get(context()).getAccounts().length);
    }
}
