/*
 * Wraps a single Otto Bus in an app-wide singleton bean, so every component registers, unregisters
 * and posts through the same instance.
 */
package com.jalnotor.acr.android.events;

import android.util.Log;

import com.squareup.otto.Bus;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class OttoBus {

    Bus bus = new Bus();

    public void registerToBus(Object objectToRegister) {
        bus.register(objectToRegister);
    }

    /**
     * A failed unregister is only logged and not thrown, so the caller goes on.
     */
    public void unregisterFromBus(Object objectToUnregister) {
        try {
            bus.unregister(objectToUnregister);
        } catch (Exception ex) {
            Log.e("BS", "Bus unregister error: " + ex.getMessage());
        }
    }

    /**
     * Posts run on the UI thread, so subscribers are called there whatever thread posts.
     */
    @UiThread
    public void postToBus(Object postedObject) {
        bus.post(postedObject);
    }

}
