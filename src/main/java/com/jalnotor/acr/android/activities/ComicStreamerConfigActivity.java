package com.jalnotor.acr.android.activities;

import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.gauntlet.comicstreamer.ComicStreamerApi;
import com.jalnotor.acr.android.tools.Converter;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_config_cstreamer)
@OptionsMenu(R.menu.activity_config_cstreamer)
public class ComicStreamerConfigActivity extends ACRActivity {

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    @Bean ComicStreamerApi apiClient;

    @ViewById EditText syncCsHost;
    @ViewById EditText syncCsPort;
    @ViewById EditText syncCsApiKey;
    @ViewById CheckBox downloadManagerCheckbox;

    @AfterViews
    void afterViews() {
        syncCsHost.setText(apiClient.getServerHost());
        syncCsPort.setText(Integer.toString(apiClient.getServerPort()));
        syncCsApiKey.setText(apiClient.getServerApiKey());
        // The stored download method is a boolean and is shown as the checkbox state.
        downloadManagerCheckbox.setChecked(apiClient.getDownloadMethod());
        getSupportActionBar().setTitle(R.string.sync_comicstreamer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_validate) {
            onValidateClick();
        }
        return super.onOptionsItemSelected(item);
    }

    @Click(R.id.downloadMethodLabel)
    void onDownloadLabelClick() {
        // Tapping the label toggles the checkbox, so the label works as part of the control.
        downloadManagerCheckbox.setChecked(!downloadManagerCheckbox.isChecked());
    }

    /**
     * Clic de validation
     */
    private void onValidateClick() {
        String ip = syncCsHost.getText().toString();
        int port = Converter.toInt(syncCsPort.getText().toString());
        String apikey = syncCsApiKey.getText().toString();

        // An empty host or a port of 0 is rejected, and the screen stays open.
        if(!Strings.isNullOrEmpty(ip) && port != 0) {
            if(!ip.contains(HTTP_PREFIX) && !ip.contains(HTTPS_PREFIX)) {
                ip = HTTP_PREFIX + ip;
            }

            apiClient.saveServerConfig(ip, port, apikey, downloadManagerCheckbox.isChecked());

            // RESULT_OK tells the caller that new settings were saved.
            setResult(RESULT_OK);
            finish();
        } else {
            UIHelper.toast(this, getString(R.string.sync_cs_config_error));
        }
    }
}
