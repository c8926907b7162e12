/*
 * Robolectric tests of LoginActivity_: logging in from the account screen, a login whose activity
 * is recreated mid-request, the Google button, field checks with a refused password, and the lost
 * password dialog. The Google button reads the account and password from default shared
 * preferences. The lost password mail is checked as a file the local server writes into mailDir().
 * openLogin and logIn have package access, so AccountTest reuses them. Server answers arrive
 * later, so each test waits with App.waitFor on isFinishing, a toast text or a view's visibility.
 */
package com.jalnotor.acr.android.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.GeneralAccountActivity;
import com.jalnotor.acr.android.activities.LoginActivity_;
import com.jalnotor.acr.android.fragments.LoggedAccountFragment_;
import com.jalnotor.acr.android.testing.App;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Opens Account (drawer position 4) logged out and taps "Log in". */
    static LoginActivity_ openLogin(MainActivity_ main) {
        main.selectDrawerItem(4);
        App.idle();
        main.findViewById(R.id.account_home_login_button).performClick();
        // Returns the LoginActivity_ the click started, so callers drive the activity with its
        // real intent.
        return App.startNext(main, LoginActivity_.class);
    }

    /**
     * Only fills the fields and clicks. The length checks answer at once, as the toasts asserted
     * right after the click show, but server answers come later and callers must wait for them.
     */
    static void logIn(LoginActivity_ login, String name, String password) {
        ((EditText) login.findViewById(R.id.loginUsername)).setText(name);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void loggingInFromTheAccountScreenShowsTheAccount() throws Exception {
        String name = Server.unique("reader");
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        MainActivity_ main = App.startMain();
        LoginActivity_ login = openLogin(main);

        logIn(login, name, "secret1");
        // The activity finishes itself once the server accepts the login, with RESULT_OK set.
        App.waitFor("the login", login::isFinishing);

        assertEquals("Welcome back, " + name + "!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // Robolectric does not deliver the result to the main activity by itself. receiveResult
        // hands it over for the login intent, and the main activity then shows
        // LoggedAccountFragment_.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        App.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof LoggedAccountFragment_);
        assertEquals(name, ((TextView) main.findViewById(R.id.profileTitle)).getText().toString());
    }

    @Test
    public void aLoginRunningWhileTheScreenTurnsEndsOnTheNewScreen() throws Exception {
        String name = Server.unique("reader");
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        // A fresh LoginActivity_ built from the intent of the one opened through the UI, under a
        // controller so it can be recreated.
        ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class, openLogin(App.startMain()).getIntent()).setup();

        logIn(login.get(), name, "secret1");
        // Recreated while the login request is in flight. The answer must finish the new instance
        // with RESULT_OK, and the latest dialog must not be left showing.
        login.recreate();
        App.waitFor("the login", () -> login.get().isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theGoogleButtonLogsInTheAccountsNameWithTheSignInStandIn() throws Exception {
        String name = Server.unique("reader");
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        LoginActivity_ login = openLogin(App.startMain());
        // The stored account value is the user name followed by a mail domain, and the password
        // matches the sign-up. The user that logs in is the name before the domain, as the
        // assertion below checks.
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putString(GeneralAccountActivity.PREF_GOOGLE_ACCOUNT, name + "@gmail.example")
                .putString(GeneralAccountActivity.PREF_GOOGLE_PASSWORD, "secret1").commit();

        login.findViewById(R.id.googleButton).performClick();
        App.waitFor("the login", login::isFinishing);

        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void aWrongPasswordOrShortFieldsAreAnsweredAsSuch() throws Exception {
        String name = Server.unique("reader");
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        LoginActivity_ login = openLogin(App.startMain());

        // A 2-character name and a 3-character password are refused locally with immediate toasts.
        // The wrong password goes to the server, and its refusal toast is awaited.
        logIn(login, "ab", "secret1");
        assertEquals("Your username needs at least 3 characters.", ShadowToast.getTextOfLatestToast());
        logIn(login, name, "abc");
        assertEquals("Your password needs at least 4 characters.", ShadowToast.getTextOfLatestToast());
        logIn(login, name, "wrong-secret");
        App.waitFor("the refusal", () -> "Wrong username or password.".equals(ShadowToast.getTextOfLatestToast()));

        // After the refusals the activity stays open and nobody is logged in.
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void aLostPasswordSendsAMailAndABadAddressIsRefused() throws Exception {
        String name = Server.unique("reader");
        Server.signUp(name, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        LoginActivity_ login = openLogin(App.startMain());
        login.findViewById(R.id.lostPasswordButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        ((EditText) dialog.findViewById(R.id.recoverAccountMail)).setText("not-an-address");
        // A text without a valid address shape is refused locally, and the dialog stays open.
        dialog.findViewById(R.id.recoverAccountValidate).performClick();
        assertEquals("Enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.recoverAccountMail)).setText(name + "@example.org");
        // A valid address closes the dialog at once. The server's answer is known to have arrived
        // when the lost password button becomes GONE.
        dialog.findViewById(R.id.recoverAccountValidate).performClick();
        assertFalse(dialog.isShowing());
        App.waitFor("the reset answer", () -> login.findViewById(R.id.lostPasswordButton).getVisibility() == View.GONE);
        assertEquals("A mail to reset your password is on its way.", ShadowToast.getTextOfLatestToast());
        // Mail files are matched by the unique user name in their file name: there must be exactly
        // one, and its To header must carry the user's address.
        File[] mails = mailDir().listFiles((dir, file) -> file.contains(name));
        assertEquals(1, mails.length);
        assertTrue(new String(Files.readAllBytes(mails[0].toPath())).contains("To: " + name + "@example.org"));
    }

    /** Where the mail stand-in of the running server writes (parse-server/index.js). */
    private static File mailDir() {
        // The PARSE_MAIL_DIR environment variable, or else target/parse-mail relative to the
        // working directory.
        String dir = System.getenv("PARSE_MAIL_DIR");
        return new File(dir != null ? dir : "target/parse-mail");
    }
}
