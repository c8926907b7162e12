/*
 * Pairs a comic with the place its suggestion came from, either the library or a collection.
 */
package com.jalnotor.acr.android.models;

public class ComicSuggestion
{
    public ESuggestionSource source;
    public Comic linkedComic;

    public ComicSuggestion()
    {
    }

    public ComicSuggestion(Comic comic, ESuggestionSource source)
    {
        this.linkedComic = comic;
        this.source = source;
    }

    public enum ESuggestionSource
    {
        library, collection
    }
}
