/*
 * Sign-up screen: a tap on the sign-up button validates the three fields and, if they pass,
 * signupUser checks the network, shows a progress dialog, builds a Parse user with the extension
 * JSON and signs it up in the background. The callback hides the dialog, clears the static
 * isLoading flag and either finishes with RESULT_OK or shows an error toast chosen from the Parse
 * error code. The Google email path reuses signupUser with a derived username, and the sign-up
 * button is enabled only while the terms checkbox is checked.
 */
package com.jalnotor.acr.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.api.parse.ParseUserExtension;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.NetworkHelper;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_signup)
public class SignupActivity extends GeneralAccountActivity {

    @ViewById
    EditText signupLogin;

    @ViewById
    EditText signupPassword;

    @ViewById
    EditText signupMail;

    @ViewById
    View signupButton;

    private ProgressDialog progressDialog;

    /**
     * Static, so it is shared across instances; it blocks repeated taps while a request is in
     * flight and is cleared only in the sign-up callback.
     */
    private static boolean isLoading = false;

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the superclass teardown.
        hideProgressDialog();
        super.onDestroy();
    }

    @Click(R.id.signup_button)
    void validateSignup() {
        if (!isLoading) {
            // Validate the user input.
            String username = signupLogin.getText().toString();
            String password = signupPassword.getText().toString();
            String mail = signupMail.getText().toString();

            // If any field is empty the tap does nothing, and no toast is shown.
            if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)
                    && !Strings.isNullOrEmpty(mail)) {
                // Rules: username at least 3 characters, password at least 4, and mail must match
                // Patterns.EMAIL_ADDRESS. For example, "ab" is rejected.
                if (username.length() < 3) {
                    UIHelper.toast(this, getString(R.string.account_error_signup_length));
                } else if (password.length() < 4) {
                    UIHelper.toast(this, getString(R.string.account_signup_error_password_length));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                    UIHelper.toast(this, getString(R.string.account_signup_error_mail));
                } else {
                    signupUser(username, mail, password);
                }
            }
        }
    }

    void signupUser(String pUsername, String pMail, String pPassword) {
        // Without a connection only a toast is shown, and neither the dialog nor isLoading is
        // touched.
        if (!NetworkHelper.isConnected(this)) {
            UIHelper.toast(this, getString(R.string.account_signup_error_network));
        } else {
            showProgressDialog();
            isLoading = true;

            // Create the ParseUser object.
            ParseUser user = new ParseUser();
            user.setUsername(pUsername);
            user.setEmail(pMail);
            user.setPassword(pPassword);

            // The extension JSON is stored under its key before initUser copies data from the user
            // held in DataContainer.
            user.put(ParseUserExtension.KEY, new ParseUserExtension().getAsJson());
            // Create the ParseUserExtension object, and add the Json.
            ParseHelper.initUser(user, DataContainer.getInstance().user);

            // Sign up the user to Parse.
            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException pE) {
                    hideProgressDialog();
                    isLoading = false;

                    if (pE == null) {
                        UIHelper.toast(getApplicationContext(),
                                getString(R.string.account_signup_success));
                        setResult(RESULT_OK);
                        SignupActivity.this.finish();
                    } else {
                        // Only EMAIL_TAKEN and USERNAME_TAKEN get their own messages; every other
                        // code gets the generic error. The stack trace is printed in all failure
                        // cases.
                        int ec = pE.getCode();
                        if (ec == ParseException.EMAIL_TAKEN) {
                            UIHelper.toast(getApplicationContext(),
                                    getString(R.string.account_signup_error_existing_mail));
                        } else if (ec == ParseException.USERNAME_TAKEN) {
                            UIHelper.toast(getApplicationContext(),
                                    getString(R.string.account_signup_error_username));
                        } else {
                            UIHelper.toast(getApplicationContext(),
                                    getString(R.string.account_signup_error));
                        }

                        pE.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onGoogleEmailGet(String mail, String password) {
        // The username is the text before the first '@'; for a mail whose local part is "reader",
        // the username is "reader". This path skips the length checks done in validateSignup.
        String username = mail.split("@")[0];
        signupUser(username, mail, password);
    }

    @Click({R.id.account_cgu_link, R.id.account_cgu_link2})
    public void accountCguClicked() {
        final Dialog d = new Dialog(this);
        d.setTitle(R.string.account_cgu_title);
        WebView wb = new WebView(this);
        // The terms page is loaded from the app's bundled assets into a WebView inside a plain
        // dialog.
        wb.loadUrl("file:///android_asset/about/cgu.html");
        LinearLayout ll = new LinearLayout(this);

        ll.addView(wb);
        d.setContentView(ll);
        d.show();
    }

    @CheckedChange(R.id.cgu_checkbox)
    void cguCheckedChange(CompoundButton cb, boolean isChecked) {
        // The button's enabled state always matches the checkbox.
        signupButton.setEnabled(isChecked);
    }

    @UiThread
    public void showProgressDialog() {
        // No dialog is created once the activity is finishing, so progressDialog can stay null
        // here.
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.account_subtitle);
            progressDialog.setMessage(getString(R.string.account_loading));
            progressDialog.show();
        }
    }

    @UiThread
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
