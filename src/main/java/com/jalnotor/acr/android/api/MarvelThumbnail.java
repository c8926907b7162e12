/*
 * Holds an image's path and its file extension as separate strings.
 */
package com.jalnotor.acr.android.api;

public class MarvelThumbnail
{
    public String extension;
    public String path;
}
