/*
 * Account home screen, shown to users who are not signed in to Parse, with login and signup
 * buttons. Each button opens its activity through the parent activity. When the login or signup
 * activity returns RESULT_OK and a Parse user is now signed in, the drawer switches to item 4. If
 * a user is already signed in once the views are bound, the drawer goes to item 1 instead. The
 * DrawerFragment hooks for the adapter, search and menu do nothing here.
 */
package com.jalnotor.acr.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.LoginActivity_;
import com.jalnotor.acr.android.activities.SignupActivity_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.FontManager;
import com.parse.ParseUser;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_account)
public class AccountFragment extends DrawerFragment {

    /**
     * Both login and signup use this code, and onActivityResult does not check it, so either
     * result leads to the same drawer switch.
     */
    private static final int REQUEST_CODE = 303;

    @ViewById
    TextView accountHomeLoginButton;

    @ViewById
    TextView accountHomeSignupButton;

    @ViewById
    TextView accountSubtitle;

    @ViewById
    ViewGroup initLayout;

    @ViewById
    ImageView accountBackground;

    @AfterViews
    void afterViews() {
        // Both buttons and the subtitle use the shared Roboto Light typeface held by FontManager.
        accountHomeLoginButton.setTypeface(FontManager.RobotoLight);
        accountHomeSignupButton.setTypeface(FontManager.RobotoLight);
        accountSubtitle.setTypeface(FontManager.RobotoLight);

        // The user is already logged in, so the screen goes straight to the library (list position 1).
        if (ParseUser.getCurrentUser() != null) {
            getParentActivity().selectDrawerItem(1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ACR", "Result code: " + resultCode);

        // The switch happens only when a current user really exists after the result.
        if (resultCode == Activity.RESULT_OK && ParseUser.getCurrentUser() != null) {
            getParentActivity().selectDrawerItem(4);
        }
    }

    /**
     * These overrides are left empty because the screen has no comic list to update or search.
     */
    @Override
    public void updateAdapter() {

    }

    @Override
    public void reinitSearch() {

    }

    @Override
    public void searchThroughComics(String query) {

    }

    /**
     * AndroidAnnotations binds this handler to the login button by its view id.
     */
    @Click(R.id.account_home_login_button)
    void initLoginClick() {
        Intent intent = new Intent(getActivity(), LoginActivity_.class);
        // The parent activity starts the login screen, so its result is delivered through that
        // activity.
        getParentActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    @Click(R.id.account_home_signup_button)
    void initSignupClick() {
        Intent intent = new Intent(getActivity(), SignupActivity_.class);
        getParentActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onMenuOpen(View view, int type, Comic selectedComic) {

    }
}
