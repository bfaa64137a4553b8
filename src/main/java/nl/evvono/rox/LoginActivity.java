/*
 * Handles sign-in: validates the email and password fields, sends the credentials to the backend,
 * and routes the reply back onto the UI thread. Field errors appear when the user first presses
 * login and then update live as they type. On success the returned token is stored as the password
 * of a new sync account and the user moves on to MainActivity; on failure the form comes back with
 * a red hint that depends on the kind of error. onCreate also sets the "0_6_upgrade" preference
 * that MainActivity checks before it keeps an existing account.
 */
package nl.evvono.rox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import nl.evvono.rox.backend.Backend;
import nl.evvono.rox.backend.BackendException;
import nl.evvono.rox.backend.ResponseHandler;
import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.util.ConciseTextWatcher;

public class LoginActivity extends AppCompatActivity {

    /**
     * Stays false until the first login attempt, so the live-validation text watchers are attached
     * at most once.
     */
    private boolean mAttemptedLogin;
    private TextView mHint;
    private TextInputLayout mEmailInputLayout;
    private TextInputLayout mPasswordInputLayout;
    private View mProgressBar;
    private View mFormContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mHint = findViewById(R.id.hint);
        mEmailInputLayout = findViewById(R.id.email_layout);
        mPasswordInputLayout = findViewById(R.id.password_layout);
        mProgressBar = findViewById(R.id.progress);
        mFormContainer = findViewById(R.id.form);

        mEmailInputLayout.setErrorEnabled(false);
        mPasswordInputLayout.setErrorEnabled(false);
        // Pressing the keyboard's action key in the password field submits the form, and the event
        // is always reported as consumed.
        mPasswordInputLayout.getEditText().setOnEditorActionListener((view, actionId, event) -> {
            login();
            return true;
        });

        findViewById(R.id.btn_login).setOnClickListener(view -> login());
        findViewById(R.id.call_rmb).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tel:+31000000000"));
            startActivity(intent);
        });

        // MainActivity wipes an existing account and the local database when this flag is false,
        // so it is set here before any account is created.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("0_6_upgrade", true).apply();
    }

    /**
     * Reads the email field, shows or clears the inline error as a side effect, and returns
     * whether the text matched.
     */
    private boolean emailIsValid() {
        String input = mEmailInputLayout.getEditText().getText().toString();
        // Accepts a local part of letters, digits and the listed symbols, then one or more domain
        // labels of 1 to 63 characters that start and end alphanumeric, so "a@b" passes (no dot is
        // required) but "a@-b.nl" fails.
        String emailRegex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
        if (!input.matches(emailRegex)) {
            mEmailInputLayout.setErrorEnabled(true);
            mEmailInputLayout.setError(getString(R.string.enter_valid_email));
            return false;
        }
        mEmailInputLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Only emptiness is checked, so any non-empty password passes and clears the error.
     */
    private boolean passwordIsValid() {
        String input = mPasswordInputLayout.getEditText().getText().toString();
        if (input.isEmpty()) {
            mPasswordInputLayout.setErrorEnabled(true);
            mPasswordInputLayout.setError(getString(R.string.enter_valid_pass));
            return false;
        }
        mPasswordInputLayout.setErrorEnabled(false);
        return true;
    }

    private void login() {
        EditText emailField = mEmailInputLayout.getEditText();
        EditText passwordField = mPasswordInputLayout.getEditText();

        // From the first attempt on, every edit re-runs the matching validator, so errors
        // disappear as soon as the input becomes acceptable.
        if (!mAttemptedLogin) {
            mAttemptedLogin = true;
            emailField.addTextChangedListener(new ConciseTextWatcher() {
                @Override
                public void onTextChanged() {
                    emailIsValid();
                }
            });
            passwordField.addTextChangedListener(new ConciseTextWatcher() {
                @Override
                public void onTextChanged() {
                    passwordIsValid();
                }
            });
        }

        // Both validators run before the result is combined, so both fields show their errors at
        // once instead of stopping at the first invalid one.
        boolean
                hasValidEmail = emailIsValid(),
                hasValidPassword = passwordIsValid();

        if(hasValidEmail && hasValidPassword) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);
            // Nothing may have focus, so a fresh View stands in to supply a window token for
            // hiding the keyboard.
            View input = this.getCurrentFocus();
            if (input == null) {
                input = new View(this);
            }
            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            mEmailInputLayout.clearFocus();
            mPasswordInputLayout.clearFocus();
            // The form is hidden with INVISIBLE rather than GONE, so the layout keeps its size
            // while the progress indicator shows.
            mProgressBar.setVisibility(View.VISIBLE);
            mFormContainer.setVisibility(View.INVISIBLE);

            Backend.getInstance(this).login(
                    emailField.getText().toString(),
                    passwordField.getText().toString(),
                    new LoginResponseHandler(this)
            );
        }
    }

    /**
     * Registers an account named after the entered email, with the session token as its password,
     * then opens MainActivity with the same token. finish() removes this screen from the back
     * stack.
     */
    private void onLoginSuccess(String sessionId) {
        String email = mEmailInputLayout.getEditText().getText().toString();

        Account account = new Account(email, getString(R.string.sync_account_type));
        ((AccountManager) getSystemService(ACCOUNT_SERVICE)).addAccountExplicitly(account, sessionId, null);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_SESSION_ID, sessionId);
        SyncStatus.createNew();
        startActivity(intent);
        finish();
    }

    /**
     * Restores the form and turns the hint red. A reachable server that answers 401 gets the
     * credentials message, any other status is put into the generic message (for example 500), and
     * a failed connection gets the no-network message.
     */
    private void onLoginFailure(BackendException cause) {
        mProgressBar.setVisibility(View.GONE);
        mFormContainer.setVisibility(View.VISIBLE);
        mHint.setTextColor(Color.RED);

        if(cause.isConnectionOk()) {
            if(cause.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                mHint.setText(R.string.log_in_error_401);
            }
            else {
                mHint.setText(getString(R.string.log_in_error_xxx, cause.getStatusCode()));
            }
        }
        else {
            mHint.setText(R.string.log_in_error_no_network);
        }
    }

    /**
     * Keeps only a weak reference so a pending request does not hold a closed activity in memory,
     * and posts each result to the main looper because the UI may only be touched there.
     */
    private static class LoginResponseHandler implements ResponseHandler<nl.evvono.rox.model.Account> {
        private final WeakReference<LoginActivity> mActivity;

        LoginResponseHandler(LoginActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(nl.evvono.rox.model.Account result) {
            if(mActivity.get() != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The activity is checked again inside the posted task because it can be
                    // collected between posting and running.
                    if(mActivity.get() != null) {
                        mActivity.get().onLoginSuccess(result.getToken());
                    }
                });
            }
        }

        @Override
        public void onFailure(BackendException cause) {
            if(mActivity.get() != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if(mActivity.get() != null) {
                        mActivity.get().onLoginFailure(cause);
                    }
                });
            }
        }
    }
}
