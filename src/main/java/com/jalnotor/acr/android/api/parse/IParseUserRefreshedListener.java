/*
 * Callback pair that reports either a finished refresh of the Parse user or the exception that
 * stopped it.
 */
package com.jalnotor.acr.android.api.parse;

public interface IParseUserRefreshedListener {

    void onParseUserRefreshed();

    void onParseUserError(Exception e);

}
