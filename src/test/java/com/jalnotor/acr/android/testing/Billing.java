package com.jalnotor.acr.android.testing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.IInAppBillingService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binds a billing service for the intent the app binds (Play's billing service), under
 * Robolectric. By default the stand-in, which answers unpaid; a test may hand its own service.
 */
public class Billing {

    public static void install(Application application) {
        install(application, new BillingStandIn());
    }

    public static void install(Application application, IInAppBillingService.Stub service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
    }
}
