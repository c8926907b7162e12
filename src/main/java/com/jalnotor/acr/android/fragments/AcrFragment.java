/*
 * Base fragment that hands progress bar display, toasts and comic editing to the hosting
 * ACRActivity. getParentActivity casts getActivity, so the host must be an ACRActivity.
 */
package com.jalnotor.acr.android.fragments;

import android.support.v4.app.Fragment;

import com.jalnotor.acr.android.activities.ACRActivity;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment
public abstract class AcrFragment extends Fragment {

    /**
     * Runs on the UI thread and does nothing once the fragment is detached and getActivity returns
     * null.
     */
    @UiThread
    public void displayProgressBar(boolean display) {
        if (getParentActivity() != null) {
            getParentActivity().displayProgressBar(display);
        }
    }

    protected ACRActivity getParentActivity() {
        return (ACRActivity) getActivity();
    }

    @UiThread
    public void toastInUiThread(String message) {
        UIHelper.toast(getActivity(), message, true);
    }

    protected void editComic(Comic selectedComic) {
        getParentActivity().editComic(selectedComic);
    }

}
