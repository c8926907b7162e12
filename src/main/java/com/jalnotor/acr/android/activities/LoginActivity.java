/*
 * Logs a user into Parse with a username and password, and offers a password-reset dialog. The
 * static fields isLoading, hasRecoveredPassword and current outlive a recreated instance.
 * afterViews uses them to show the progress dialog again for a login still running and to keep the
 * reset button hidden, and the login callback finishes whichever instance is current. Input passes
 * length and network checks before logInInBackground, and a success sets RESULT_OK and closes the
 * screen. The Google path turns the email into a username and uses the same login.
 */
package com.jalnotor.acr.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.tools.NetworkHelper;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_login)
public class LoginActivity extends GeneralAccountActivity {

    @ViewById EditText loginUsername;
    @ViewById EditText loginPassword;
    @ViewById View lostPasswordButton;

    private ProgressDialog progressDialog;
    /**
     * True from the start of a login request until its callback runs. While it is set, further
     * login clicks are ignored.
     */
    private static boolean isLoading = false;
    private static boolean hasRecoveredPassword = false;
    /**
     * The instance on screen, so a login started before a recreation reports to the new one.
     */
    private static LoginActivity current;

    @AfterViews
    void afterViews() {
        // Registers this instance so a login callback that is still running reports here.
        current = this;
        if(isLoading) {
            showProgressDialog();
        }

        if(hasRecoveredPassword) {
            lostPasswordButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        hideProgressDialog();
        // current is cleared only if it still points here, since a newer instance may already have
        // replaced it.
        if (current == this) current = null;
        super.onDestroy();
    }

    @Click(R.id.loginButton)
    void validateLogin() {
        if(!isLoading) {
            String username = loginUsername.getText().toString();
            String password = loginPassword.getText().toString();

            // Empty fields are ignored without a message. Otherwise the username needs at least 3
            // characters and the password at least 4.
            if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
                if (username.length() < 3) {
                    UIHelper.toast(this, getString(R.string.account_error_login_length));
                } else if (password.length() < 4) {
                    UIHelper.toast(this, getString(R.string.account_error_password_length));
                } else {
                    loginUser(username, password);
                }
            }
        }
    }

    private void loginUser(String username, String password) {
        if(!NetworkHelper.isConnected(this)) {
            UIHelper.toast(this, getString(R.string.account_login_error_network));
        } else {
            showProgressDialog();
            isLoading = true;

            //Ok, on tente  la connexion.
            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    // Falls back to the instance that started the login when none is registered.
                    LoginActivity activity = current != null ? current : LoginActivity.this;
                    activity.hideProgressDialog();
                    // The flag is cleared before the result is handled, so a failed login can be
                    // tried again.
                    isLoading = false;

                    if (user != null) {
                        // The application context is used because the activity may already be
                        // finishing.
                        UIHelper.toast(getApplicationContext(), String.format(getString(R.string.account_login_success), user.getUsername()));

                        activity.setResult(RESULT_OK);
                        activity.finish();
                    } else {
                        UIHelper.toast(getApplicationContext(), getString(R.string.account_login_error_wrong));
                    }
                }
            });
        }
    }

    /*
    Implementation Google Auth.
     */
    @Override
    public void onGoogleEmailGet(String email, String password) {
        // The part before the first @ becomes the username. An email without @ is used whole.
        String username = email.split("@")[0];
        loginUser(username, password);
    }

    @Click(R.id.lostPasswordButton)
    void lostPasswordClick() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_lost_password, null);
        dialogBuilder
                .setView(dialogView)
                .setCancelable(true);

        final AlertDialog dialog = dialogBuilder.create();

        TextView lostPasswordSend = (TextView) dialogView.findViewById(R.id.recoverAccountValidate);
        // The button gets its own listener so the dialog closes only when recoverPassword reports
        // the request as sent.
        lostPasswordSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mail = ((EditText) dialogView.findViewById(R.id.recoverAccountMail)).getText().toString();

                boolean result = recoverPassword(mail);
                if(result) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    protected boolean recoverPassword(String mail) {
        // True means the request was sent. Whether the reset worked is known only later, in the
        // callback.
        boolean requestSent = false;

        if(!NetworkHelper.isConnected(this)) {
            UIHelper.toast(this, getString(R.string.account_lost_password_error_network));
        } else if(!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            UIHelper.toast(this, getString(R.string.account_lost_password_error_mail));
        } else {
            requestSent = true; //Le Mail semble bon, on fait échec si une autre erreur intervient.
            showProgressDialog();

            ParseUser.requestPasswordResetInBackground(mail, new RequestPasswordResetCallback() {
                @Override
                public void done(ParseException e) {
                    hideProgressDialog();
                    if (e == null) {
                        UIHelper.toast(getApplicationContext(), getString(R.string.account_lost_password_success));
                        hasRecoveredPassword = true;
                        // The static flag keeps the button hidden on later instances through
                        // afterViews.
                        lostPasswordButton.setVisibility(View.GONE);
                    } else {
                        UIHelper.toast(getApplicationContext(), getString(R.string.account_lost_password_error_general));
                    }
                }
            });
        }

        return requestSent;
    }

    @UiThread
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.account_subtitle);
        progressDialog.setMessage(getString(R.string.account_loading));
        progressDialog.show();
    }

    @UiThread
    public void hideProgressDialog() {
        // The field is cleared after dismissing, so a second hide call does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
