package com.jalnotor.acr.android.events;

/**
 * Bus event telling how far a loading went, as progress out of total.
 */
public class LoadingProgressEvent {

    private int progress;
    private int total;

    public LoadingProgressEvent(int progress, int total) {
        this.progress = progress;
        this.total = total;
    }

    public int getProgress() {
        return progress;
    }
}
