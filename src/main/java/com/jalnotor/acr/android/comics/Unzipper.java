/*
 * Unpacks cbz archives for reading. unzip extracts every image page into a cache folder named
 * after the cleaned comic name, refills the page list of DataContainer's selected comic and parses
 * an embedded metadata file if there is one. unzipFirstPage extracts only the first image, as a
 * cover. Both open the archive through openZip, walk entries in getSortedEntries order, pick pages
 * with isImage and copy bytes with extractFile, closing the archive in a finally block. unzip
 * needs selectedComic to be set before it runs.
 */
package com.jalnotor.acr.android.comics;

import android.content.Context;
import android.util.Log;

import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.interfaces.IProgressListener;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FileUtils;
import com.jalnotor.acr.android.tools.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks ZIP comic archives (cbz) into the app cache, one folder per comic, and keeps image
 * entries as pages. The zip twin of Unrarrer: same folders, names, order and metadata handling.
 */
public class Unzipper {

    /**
     * A name counts as an image if it contains any of these, in any case.
     */
    private static final String[] ALLOWED_EXTENSIONS = {"jpg", "jpeg", "png"};

    /**
     * Stripped from incoming paths by openZip and put in front of coverPath, so covers are file
     * URIs.
     */
    private static final String FILE_BASEPATH = "file://";

    /**
     * Entries are taken in case-insensitive name order, as Unrarrer takes its headers.
     */
    private static final Comparator<ZipEntry> zipEntryComparator = new Comparator<ZipEntry>() {
        @Override
        public int compare(ZipEntry entry, ZipEntry entry2) {
            // "Page2.jpg" and "page2.JPG" compare equal; Collections.sort is stable, so such
            // entries keep their archive order.
            return entry.getName().compareToIgnoreCase(entry2.getName());
        }
    };

    /**
     * Extracts every image into cache/<cleaned name> and rebuilds selectedComic's page list,
     * reporting progress after every third image.
     */
    public static void unzip(Context context, String path, String name, IProgressListener listener) throws Exception {
        // The same folder unzipFirstPage uses for this name, so a full unzip rewrites the cover
        // file with the same first page.
        String filesBaseFolder = context.getCacheDir() + File.separator + ComicsManager.cleanName(name);
        // The result is ignored: a folder left by an earlier open is reused as it is.
        new File(filesBaseFolder).mkdir();

        ZipFile zip = openZip(path);
        try {
            // A null selectedComic throws on the next line, and the archive is still closed by the
            // finally block.
            Comic comic = DataContainer.getInstance().selectedComic;
            // Cleared so that reopening a comic does not append its pages a second time.
            comic.listPages.clear();

            List<ZipEntry> listEntries = getSortedEntries(zip);
            // Counts every entry, including directories and non-image files; for example, 30
            // images plus one directory and one text file report progress out of 32.
            int size = listEntries.size();

            // Pages are counted only the first time the comic is opened.
            if (comic.getRealPagesCount() == 0) {
                for (ZipEntry entry : listEntries) {
                    if (isImage(entry)) {
                        comic.increasePagesCount();
                    }
                }
            }

            String rackMetadata = null;
            // Metadata is matched when the lowercase CR_FILE name appears anywhere in an entry's
            // name, so an entry inside a sub-folder matches too.
            String comicFormat = Comic.CR_FILE.toLowerCase(Locale.US);
            int iteration = 0;

            for (ZipEntry entry : listEntries) {
                // The image test comes first, so an entry whose name matches both an image
                // extension and CR_FILE becomes a page.
                if (isImage(entry)) {
                    // Entries become flat files in the comic folder; if two names clean to the
                    // same file name, the later entry overwrites the earlier file.
                    String filename = ComicsManager.cleanName(entry.getName());
                    extractFile(zip, entry, new File(filesBaseFolder, filename));
                    iteration++;

                    comic.addPage(filename);

                    // With 7 images the listener hears at 3 and 6 only; no call is made for the
                    // last image.
                    if (iteration % 3 == 0 && listener != null) {
                        listener.onLoadingProgressEvent(iteration, size);
                    }
                } else if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.US).contains(comicFormat)) {
                    // A failed extraction or read is logged and skipped, and pages keep loading;
                    // when several entries match, the last one read wins.
                    try {
                        // Written under a fixed name in the comic folder, as Unrarrer does.
                        File metadataFile = new File(filesBaseFolder, Comic.CR_FILE);
                        extractFile(zip, entry, metadataFile);
                        rackMetadata = FileUtils.readFile(metadataFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d("ACR", "Pages count: " + comic.listPages.size());
            comic.baseFilesFolderPath = filesBaseFolder;
            // Sorted by the cleaned file names, whose order can differ from the order of the raw
            // entry names.
            Collections.sort(comic.listPages, String.CASE_INSENSITIVE_ORDER);

            // Parsed only after the pages are in place, and keyed by the comic's name.
            if (!Strings.isNullOrEmpty(rackMetadata)) {
                MetadataHelper_.getInstance_(context).parseAndSaveMetadataForRack(comic.name, rackMetadata);
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Extracts only the first image in name order as the comic's cover. Failures are logged and
     * leave the cover unchanged.
     */
    public static void unzipFirstPage(Context context, Comic comic, String path, String name) {
        try {
            String filesBaseFolder = context.getCacheDir() + File.separator + ComicsManager.cleanName(name);
            new File(filesBaseFolder).mkdir();

            // A missing archive throws FileNotFoundException, which the outer catch logs.
            ZipFile zip = openZip(path);
            try {
                for (ZipEntry entry : getSortedEntries(zip)) {
                    if (isImage(entry)) {
                        String fileLocation = filesBaseFolder + File.separator + ComicsManager.cleanName(entry.getName());
                        extractFile(zip, entry, new File(fileLocation));

                        comic.baseFilesFolderPath = filesBaseFolder;
                        comic.coverPath = FILE_BASEPATH + fileLocation;
                        return;
                    }
                }

                // Sent to the catch below, so an archive with no image is logged like any other
                // failure.
                throw new Exception("No file in archive");
            } finally {
                zip.close();
            }
        } catch (Exception ex) {
            Log.e("ACR", "Unzip of the first page failed", ex);
        }
    }

    private static ZipFile openZip(String path) throws Exception {
        File file = new File(path.replace(FILE_BASEPATH, ""));

        if (!file.exists()) {
            // Checked first so that a missing archive shows up as FileNotFoundException.
            throw new FileNotFoundException();
        }

        return new ZipFile(file);
    }

    private static List<ZipEntry> getSortedEntries(ZipFile zip) {
        List<ZipEntry> listEntries = new ArrayList<ZipEntry>();
        Enumeration<? extends ZipEntry> entries = zip.entries();

        while (entries.hasMoreElements()) {
            listEntries.add(entries.nextElement());
        }

        // zip.entries() yields archive order; the sort puts it in name order for both callers.
        Collections.sort(listEntries, zipEntryComparator);
        return listEntries;
    }

    private static boolean isImage(ZipEntry entry) {
        // Directories never count as pages, even when their names contain "jpg".
        if (entry.isDirectory()) {
            return false;
        }

        String entryName = entry.getName().toLowerCase(Locale.US);
        for (String extension : ALLOWED_EXTENSIONS) {
            // A substring match, not a suffix one: "cover.jpg.txt" or "jpgs/notes.xml" also count
            // as images.
            if (entryName.contains(extension)) {
                return true;
            }
        }

        return false;
    }

    private static void extractFile(ZipFile zip, ZipEntry entry, File destination) throws Exception {
        // Closed here because FileUtils.copy leaves its input stream open.
        InputStream input = zip.getInputStream(entry);
        try {
            FileUtils.copy(input, destination);
        } finally {
            input.close();
        }
    }

}
