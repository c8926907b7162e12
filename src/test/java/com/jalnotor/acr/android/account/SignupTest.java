/*
 * Robolectric tests of SignupActivity_, opened from the logged-out account screen. One test checks
 * that a sign-up logs the new user in and uploads the local pages-read count. The other checks the
 * local field rules and the server's refusal of a taken name or address. signUp fills the three
 * fields and clicks. The sign-up button stays disabled until the terms checkbox is ticked.
 */
package com.jalnotor.acr.android.account;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.SignupActivity_;
import com.jalnotor.acr.android.fragments.LoggedAccountFragment_;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.tools.DataContainer;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    /**
     * Opens Account logged out, taps sign up, and returns the activity the tap started.
     */
    private static SignupActivity_ openSignup(MainActivity_ main) {
        main.selectDrawerItem(4);
        App.idle();
        main.findViewById(R.id.account_home_signup_button).performClick();
        return App.startNext(main, SignupActivity_.class);
    }

    private static void signUp(SignupActivity_ signup, String name, String mail, String password) {
        ((EditText) signup.findViewById(R.id.signupLogin)).setText(name);
        ((EditText) signup.findViewById(R.id.signupMail)).setText(mail);
        ((EditText) signup.findViewById(R.id.signupPassword)).setText(password);
        signup.findViewById(R.id.signup_button).performClick();
    }

    @Test
    public void signingUpFromTheAccountScreenLogsTheNewUserIn() throws Exception {
        String name = Server.unique("new");
        MainActivity_ main = App.startMain();
        // The local user's pages-read count is set before signing up. The new account on the
        // server must then hold 12.
        DataContainer.getInstance().user.numberOfReadPages = 12;
        SignupActivity_ signup = openSignup(main);
        // The button is checked while the terms box is still unticked.
        assertFalse("terms not accepted yet", signup.findViewById(R.id.signup_button).isEnabled());
        ((CheckBox) signup.findViewById(R.id.cgu_checkbox)).setChecked(true);

        signUp(signup, name, name + "@example.org", "secret1");
        App.waitFor("the sign-up", signup::isFinishing);

        assertEquals("Your account is ready and you are logged in.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        JSONObject saved = Server.me(ParseUser.getCurrentUser().getSessionToken());
        assertEquals(name + "@example.org", saved.getString("email"));
        assertEquals("the local pages read count", 12, saved.getInt("totalPagesRead"));
        // Hands the sign-up result to the main activity, which Robolectric does not do by itself.
        // The account screen then shows the new user.
        shadowOf(main).receiveResult(signup.getIntent(), Activity.RESULT_OK, null);
        App.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof LoggedAccountFragment_);
        assertEquals(name, ((TextView) main.findViewById(R.id.profileTitle)).getText().toString());
    }

    @Test
    public void signUpChecksItsFieldsAndRefusesATakenNameOrAddress() throws Exception {
        String taken = Server.unique("taken");
        Server.signUp(taken, "secret1", new JSONObject().put("ParseUserExtension", "{}"));
        SignupActivity_ signup = openSignup(App.startMain());
        ((CheckBox) signup.findViewById(R.id.cgu_checkbox)).setChecked(true);
        String name = Server.unique("new");

        // Three local refusals with immediate toasts: a 2-character name, a 3-character password,
        // and a mail without a valid address shape.
        signUp(signup, "ab", name + "@example.org", "secret1");
        assertEquals("Choose a username of at least 3 characters.", ShadowToast.getTextOfLatestToast());
        signUp(signup, name, name + "@example.org", "abc");
        assertEquals("Choose a password of at least 4 characters.", ShadowToast.getTextOfLatestToast());
        signUp(signup, name, "no-address", "secret1");
        assertEquals("Enter a valid email address.", ShadowToast.getTextOfLatestToast());

        // The taken name and the taken address are refused by the server, so the toasts arrive
        // later. Each wait expects its own text, so the earlier toast cannot satisfy the later
        // wait.
        signUp(signup, taken, name + "@example.org", "secret1");
        App.waitFor("the taken name", () -> "This username is already taken.".equals(ShadowToast.getTextOfLatestToast()));
        signUp(signup, name, taken + "@example.org", "secret1");
        App.waitFor("the taken address", () -> "An account already uses this email address.".equals(ShadowToast.getTextOfLatestToast()));

        // After all the refusals the activity is still open and nobody is logged in.
        assertFalse(signup.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }
}
