package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Play in-app billing service interface (v3), as the project binds and calls it. Google Play's
 * billing service can't be had here: {@link BillingStandIn} is the service bound in its place.
 * Only an in-process binder is understood (the stand-in's), as no remote Play service exists.
 */
public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
