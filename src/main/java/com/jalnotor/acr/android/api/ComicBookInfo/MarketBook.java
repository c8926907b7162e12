/*
 * Plain, string-only record for a book listing: its id, text fields, download links and cover
 * path.
 */
package com.jalnotor.acr.android.api.ComicBookInfo;

public class MarketBook
{
    public String id;
    public String title;
    public String publicationDate;
    public String summary;
    public String epubLink;
    public String pdfLink;
    public String coverPath;
}
