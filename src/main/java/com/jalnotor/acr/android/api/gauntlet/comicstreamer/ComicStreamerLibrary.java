/*
 * Holds the comics Gson reads from a ComicStreamer comic list reply.
 */
package com.jalnotor.acr.android.api.gauntlet.comicstreamer;

import java.util.List;

/**
 * Reply of /comiclist.
 */
public class ComicStreamerLibrary {

    public List<ComicStreamerComic> comics;
}
