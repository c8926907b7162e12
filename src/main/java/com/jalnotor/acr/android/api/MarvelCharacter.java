/*
 * Marvel character record; the constructor sets only the name and leaves the other fields at their
 * defaults.
 */
package com.jalnotor.acr.android.api;

public class MarvelCharacter
{
    public int id;
    public String name;
    public String description;

    public MarvelThumbnail thumbnail;

    public MarvelCharacter(String name)
    {
        this.name = name;
    }
}
