/*
 * Event that pairs a read-only zoom factor with a public tag string that can be changed.
 */
package com.jalnotor.acr.android.events;

public class ZoomChangedEvent {

    public String tag;
    private float factor;

    public ZoomChangedEvent(String tag, float factor) {
        this.tag = tag;
        this.factor = factor;
    }

    public float getFactor() {
        return factor;
    }
}
