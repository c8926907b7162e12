/*
 * Reports loading progress as a current count out of a total.
 */
package com.jalnotor.acr.android.interfaces;

public interface IProgressListener
{
    void onLoadingProgressEvent(int current, int total);
}
