package com.jalnotor.acr.android.api.cerberus;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MarketBook;
import com.jalnotor.acr.android.events.BooksCatalogLoadedEvent;
import com.jalnotor.acr.android.events.OttoBus;
import com.jalnotor.acr.android.events.SuggestionLoadedEvent;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit.RestAdapter;

/**
 * Client of the Cerberus service. Every call runs in background and answers, when it answers, with
 * an event on the bus.
 */
@EBean
public class CerberusHelper {

    /**
     * Setting holding the service address, read at each call.
     */
    public static final String PREFS_CERBERUS_URL = "pref_cerberus_url";
    private static final String DEFAULT_CERBERUS_URL = "https://cerberus.example/api/";

    @RootContext
    Context context;

    @Bean
    OttoBus bus;

    private ICerberusService getService() {
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_CERBERUS_URL, DEFAULT_CERBERUS_URL);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(serverUrl).build();

        return restAdapter.create(ICerberusService.class);
    }

    /**
     * Posts a SuggestionLoadedEvent when the service knows the comic. Nothing is posted otherwise.
     */
    @Background
    public void getSuggestions(String comicName) {
        try {
            ComicBookInfo info = getService().metadata(comicName);

            if (info != null) {
                bus.postToBus(new SuggestionLoadedEvent(info));
            }
        } catch (Exception e) {
            Log.d("ACR", "No suggestion for " + comicName + ": " + e.getMessage());
        }
    }

    /**
     * The service stores the metadata under its title. A failure is only logged.
     */
    @Background
    public void uploadMetadata(ComicBookInfo metadata) {
        try {
            getService().uploadMetadata(metadata);
        } catch (Exception e) {
            Log.d("ACR", "Metadata upload failed: " + e.getMessage());
        }
    }

    /**
     * Always posts a BooksCatalogLoadedEvent for the category, a failed one when no list came.
     */
    @Background
    public void getBooksCatalogForCategory(int category) {
        List<MarketBook> listBooks = null;

        try {
            listBooks = getService().catalog(category);
        } catch (Exception e) {
            Log.d("ACR", "Catalog " + category + " not loaded: " + e.getMessage());
        }

        if (listBooks != null) {
            bus.postToBus(new BooksCatalogLoadedEvent(true, category, listBooks));
        } else {
            bus.postToBus(new BooksCatalogLoadedEvent(false, category));
        }
    }
}
