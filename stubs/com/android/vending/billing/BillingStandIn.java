package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's billing service (a billing service can't be had here). It always
 * answers unpaid: no item is owned, and a buy request is refused with no BUY_INTENT, which the
 * project answers with its purchase error. It holds no switch to answer otherwise.
 */
public class BillingStandIn extends IInAppBillingService.Stub {

    /** Play's code for "billing unavailable". */
    private static final int BILLING_UNAVAILABLE = 3;

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        return owned;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle refused = new Bundle();
        refused.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return refused;
    }
}
