/*
 * Lazily created singleton that holds the in-app product codes and builds the query bundle used to
 * look up product details. Only the snapshot code is put into the query list; the other codes
 * exist only as constants.
 */
package com.jalnotor.acr.android.api.inapp;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseHelper {

    public static final int REQUESTCODE = 2002;
    public static final String SNAPSHOT_INAPP_CODE = "acr_snapshot";
    public static final String GAUNTLET_INAPP_CODE = "acr_gauntlet";
    public static final String PDF_INAPP_CODE = "pdf_reader";
    public static final String LICENCE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private static InAppPurchaseHelper instance;

    public String currentPurchasePayload;

    private ArrayList<String> listItemsIds = new ArrayList<>();
    public List<InAppItem> listItems = new ArrayList<>();

    private InAppPurchaseHelper() {

    }

    public static InAppPurchaseHelper getInstance() {
        if (instance == null) {
            instance = new InAppPurchaseHelper();
        }

        return instance;
    }

    public ArrayList<String> getItemIds() {
        // The same list object is cleared and refilled on each call, so repeated calls never pile
        // up duplicates, but a list returned earlier changes along with it.
        this.listItemsIds.clear();
        this.listItemsIds.add(SNAPSHOT_INAPP_CODE);

        return this.listItemsIds;
    }

    public Bundle getItemsBundle() {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", this.getItemIds());

        return querySkus;
    }
}
