/*
 * Lets the user set the SD card folder path, either by typing it or by picking a file through the
 * system chooser. afterViews registers the fragment on the Otto bus and fills the field with the
 * stored path, and onDestroy unregisters it. The chooser result goes to the hosting activity, and
 * a SdCardPathRetrievedEvent on the bus then puts that file's parent folder into the field.
 * Validating saves the typed path only if it exists on disk, then closes the dialog.
 */
package com.jalnotor.acr.android.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.MainActivity;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.events.OttoBus;
import com.jalnotor.acr.android.events.SdCardPathRetrievedEvent;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.UIHelper;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_sdcard)
public class SdCardDialogFragment extends DialogFragment
{

    @ViewById
    TextView dialogTitle;
    @ViewById
    EditText sdCardPathEdit;
    @Bean
    OttoBus bus;

    @Override
    public Dialog onCreateDialog(Bundle b)
    {
        Dialog dialog = super.onCreateDialog(b);
        // The no-title feature has to be requested before the dialog's content view is set, so it
        // is done here on the fresh dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @AfterViews
    void afterViews()
    {
        // Registration waits until the views exist because the bus handler writes into
        // sdCardPathEdit; onDestroy undoes it.
        bus.registerToBus(this);

        dialogTitle.setTypeface(FontManager.RobotoLight);

        sdCardPathEdit.setText(DataContainer.getInstance().user.sdCardPath);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        bus.unregisterFromBus(this);
    }

    @Click(R.id.sd_card_validate_btn)
    void onValidateClick()
    {
        String sdCardPath = sdCardPathEdit.getText().toString();
        File sdCardFile = new File(sdCardPath);
        // A path that does not exist is rejected with a toast and the dialog stays open.
        if (sdCardFile.exists())
            validateSdCardPath(sdCardPath);
        else
            UIHelper.toast(getActivity(), getString(R.string.sd_card_error));
    }

    @Click(R.id.sd_card_import_btn)
    void displayImportDialog()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
            intent.setDataAndType(uri, "*/*");
            // The hosting activity starts the picker, so it receives the result under request code
            // INTENT_SDCARD_FOLDER, not this fragment.
            getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.sd_card_path)), MainActivity.INTENT_SDCARD_FOLDER);

            UIHelper.toast(getActivity(), getString(R.string.sd_card_pick_folder));
        }
        catch (Exception e)
        {
            // Reached when the chooser cannot be started, for example when no app handles the
            // intent.
            e.printStackTrace();
            UIHelper.toast(getActivity(), getString(R.string.import_no_file_explorer));
        }
    }

    private void validateSdCardPath(String sdCardPath)
    {
        ((AcrApplication) getActivity().getApplication()).sendEventToAnalytics(R.string.sd_card_path, R.string.sd_card_path, sdCardPath + "|" + Build.MODEL);

        DataContainer.getInstance().user.sdCardPath = sdCardPath;
        // Dismissing with state loss avoids an exception if the activity has already saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Subscribe
    public void onSdCardRetrievedEvent(SdCardPathRetrievedEvent result)
    {
        try
        {
            String path = result.getPath();
            File f = new File(path);
            // The picked file yields its parent folder. If the path has no parent, getParentFile
            // returns null, and the resulting exception is logged below.
            path = f.getParentFile().getAbsolutePath();
            path = path.replace("/file:", "");
            path = path.replace("file://", "");

            sdCardPathEdit.setText(path);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }
}
