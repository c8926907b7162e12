package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

/**
 * A comic of /comiclist: its id on the server and the path of its archive there.
 */
public class ComicStreamerComic {

    public int id;
    public String path;
}
