/*
 * Stores a capture tied to a comic by name. It holds either an image path, or book text with its
 * page index, plus a comment and the creation time in milliseconds.
 */
package com.jalnotor.acr.android.models;

public class Snapshot
{
    public String comicName;
    public String comment;
    public String imagePath;
    public long publicationDate;

    public String bookText;
    public int pageIndex = 0;

    public Snapshot(String comicName, String comment, String imagePath)
    {
        this.comicName = comicName;
        this.comment = comment;
        this.imagePath = imagePath;
        this.publicationDate = System.currentTimeMillis();
    }

    public Snapshot(String comicName, String comment, String bookText, int pageIndex)
    {
        this.comicName = comicName;
        this.comment = comment;
        this.bookText = bookText;
        this.bookText = bookText;
        this.pageIndex = pageIndex;
        this.publicationDate = System.currentTimeMillis();
    }

    public String getImagePath()
    {
        // Adds the file scheme prefix only when the stored path lacks it, as Comic.getCoverPath
        // does.
        return imagePath.contains(Comic.FILE_BASEPATH) ? imagePath : Comic.FILE_BASEPATH + imagePath;
    }
}
