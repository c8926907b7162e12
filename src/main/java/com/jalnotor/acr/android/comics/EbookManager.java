/*
 * Reads an EPUB file on a background thread. The first time it sees the comic, it stores the
 * book's title and authors as comic metadata, and it turns the book's cover image into a JPEG
 * thumbnail. loadCover drives the flow: it uses getBookMetadata to build the ComicBookInfo, then
 * saveComicThumb to write the cover to external storage. It stores the returned path on the Comic
 * and posts a finished progress event on the bus. Any exception along the way is printed and
 * swallowed, so a failure shows only as a missing event.
 */
package com.jalnotor.acr.android.comics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.events.LoadingProgressEvent;
import com.jalnotor.acr.android.events.OttoBus_;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.RandomExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.sf.jazzlib.ZipFile;
import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.epub.EpubReader;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class EbookManager {

    public static final String MIMETYPE_HTML = "application/xhtml+xml";
    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress that is used for cover thumbnails.
     */
    private static final int THUMB_SIZE_QUALITY = 75;

    /**
     * Returns at once and does its work on a background thread, so selectedComic.coverPath is set
     * some time after the call, not when it returns.
     */
    @Background
    public void loadCover(final Context context, final Comic selectedComic) {
        try {
            EpubReader reader = new EpubReader();
            // The EPUB is opened as a zip archive from the comic's file path; a missing or
            // unreadable file throws here and ends in the catch below.
            Book book = reader.readEpub(new ZipFile(selectedComic.filePath));
            MetadataHelper metadataHelper = MetadataHelper_.getInstance_(context);
            // Metadata is written only when none is stored for this comic yet; an existing entry
            // is kept as it is, and the comic name is passed for both name arguments.
            if (metadataHelper.getMetadataForComic(selectedComic) == null) {
                metadataHelper.saveComicMetadata(selectedComic.name, selectedComic.name, getBookMetadata(book));
            }
            if (book.getCoverImage() != null) {
                // decodeStream returns null when the cover bytes are not a decodable image, hence
                // the null check rather than a catch.
                Bitmap bitmap = BitmapFactory.decodeStream(book.getCoverImage().getInputStream());
                if (bitmap != null) {
                    selectedComic.coverPath = saveComicThumb(selectedComic, bitmap);
                    // Progress 100 of 100 marks completion for bus listeners; it is posted even
                    // when saveComicThumb returned null because compression failed.
                    OttoBus_.getInstance_(context).postToBus(new LoadingProgressEvent(100,100));
                    // Recycling frees the pixel memory, so it must come after compress has written
                    // the thumbnail.
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a JPEG into a hidden .ACR/thumbs folder on external storage and returns
     * its absolute path, or null when compress reports failure; I/O errors go to the caller.
     */
    public String saveComicThumb(Comic selectedComic, Bitmap loadedImage) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory() + "/.ACR/thumbs/");
        // A random number is appended to the cleaned name, so a cleaned name X and a draw of 42
        // give X42.jpg; repeated thumbs of one comic differ unless the draw repeats.
        String thumbFilePath = folder.getAbsolutePath() + "/" + ComicsManager.cleanName(selectedComic.name) + RandomExtension.nextInt(0, 100) + ".jpg";
        // The folder must exist before a FileOutputStream can be opened on a file inside it.
        if (!folder.exists())
            folder.mkdirs();
        File thumbFile = new File(thumbFilePath);
        OutputStream outputStream = new FileOutputStream(thumbFile);
        if (!thumbFile.exists())
            thumbFile.createNewFile();
        boolean result = loadedImage.compress(Bitmap.CompressFormat.JPEG, THUMB_SIZE_QUALITY, outputStream);
        outputStream.close();
        if (!result)
            thumbFilePath = null;
        return thumbFilePath;
    }

    /**
     * Copies the book title and turns every author into a Writer credit named "first last"; when
     * the book has no Metadata object only the title is filled in.
     */
    public ComicBookInfo getBookMetadata(Book book) {
        ComicBookInfo metadata = new ComicBookInfo();
        metadata.title = book.getTitle();
        Metadata bookMetadata = book.getMetadata();
        if (bookMetadata != null) {
            for (Author author : bookMetadata.getAuthors()) {
                ComicBookInfo.ComicCredit credit = new ComicBookInfo.ComicCredit();
                credit.person = author.getFirstname() + " " + author.getLastname();
                credit.role = ComicBookInfo.AUTHOR_ROLES.Writer;
                metadata.getCredits().add(credit);
            }
        }
        return metadata;
    }

}
