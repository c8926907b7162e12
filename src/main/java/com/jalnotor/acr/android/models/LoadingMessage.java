package com.jalnotor.acr.android.models;

/**
 * A line shown while a comic loads, read by Gson from assets/loading-messages.json.
 */
public class LoadingMessage
{
    private String message;

    public String getMessage()
    {
        return message;
    }
}
