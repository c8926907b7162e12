/*
 * Event that carries one retrieved SD card path to bus subscribers.
 */
package com.jalnotor.acr.android.events;

public class SdCardPathRetrievedEvent {

    private String path;

    public SdCardPathRetrievedEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
