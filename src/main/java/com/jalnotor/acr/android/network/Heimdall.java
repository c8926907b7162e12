package com.jalnotor.acr.android.network;

import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server giving the Chromecast receiver the pages of the selected comic:
 * GET /ACR/<page index>.png (see ComicActivity.displayCurrentPageOnChromeCast). The ".png" is
 * only the URL's form; the page is sent as its own file type.
 */
public class Heimdall extends NanoHTTPD {

    private static final Pattern PAGE_URI = Pattern.compile("/ACR/(\\d{1,9})\\.png");

    public Heimdall(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Matcher matcher = PAGE_URI.matcher(session.getUri());
        Comic comic = DataContainer.getInstance().selectedComic;

        if (session.getMethod() == Method.GET && matcher.matches() && comic != null) {
            // Same page rule as the reader: an index past the end gives the first page.
            String pagePath = comic.getComicPagePath(Integer.parseInt(matcher.group(1)));
            if (pagePath.startsWith(Comic.FILE_BASEPATH)) {
                pagePath = pagePath.substring(Comic.FILE_BASEPATH.length());
            }

            File page = new File(pagePath);
            if (page.isFile()) {
                try {
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(page.getName()),
                            new FileInputStream(page), page.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
