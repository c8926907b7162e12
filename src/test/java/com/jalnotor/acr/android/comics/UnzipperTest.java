/*
 * Extracts comic archives with Unzipper and Unrarrer under Robolectric and checks what they leave
 * in the cache folder and on the Comic. makeCbz builds the cbz in the files folder, while the cbr
 * comes from Fixtures and is damaged in place by spoil. Full extraction is handed no Comic, so
 * each test first places its Comic in DataContainer's selectedComic and asserts on that same
 * object afterwards. The first-page calls take the Comic as an argument instead.
 */
package com.jalnotor.acr.android.comics;

import android.app.Application;
import android.content.Context;

import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.interfaces.IProgressListener;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.testing.Fixtures;
import com.jalnotor.acr.android.tools.DataContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Opening a cbz: pages land in cache/<clean name> in name order, progress comes every third page
 * (so the reader's thresholds 12 and 24 are each reached once) and ComicInfo.xml becomes metadata.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnzipperTest {

    /**
     * Writes 33 entries: a directory, a text file, ComicInfo.xml and 30 one-byte pages in reverse
     * order. Only the 30 images may count as pages, and their order must come from their names,
     * not from their place in the archive.
     */
    private File makeCbz(Context context) throws Exception {
        File cbz = new File(context.getFilesDir(), "test.cbz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz));
        zip.putNextEntry(new ZipEntry("Pages/"));
        zip.putNextEntry(new ZipEntry("notes.txt"));
        zip.write("not a page".getBytes());
        zip.putNextEntry(new ZipEntry("ComicInfo.xml"));
        zip.write("<ComicInfo><Series>Saga</Series></ComicInfo>".getBytes());
        for (int i = 30; i >= 1; i--) {
            // Zero-padding makes name order match page order (page09 sorts before page10), and the
            // upper-case extension must still be taken as an image.
            zip.putNextEntry(new ZipEntry(String.format("Pages/page%02d.JPG", i)));
            zip.write(new byte[]{(byte) i});
        }
        // Closing writes the zip's central directory; without it the file could not be read back
        // as an archive.
        zip.close();
        return cbz;
    }

    @Test
    public void unzipExtractsPagesInOrderAndReportsProgress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cbz = makeCbz(context);
        Comic comic = new Comic();
        comic.name = "Saga #1";
        comic.filePath = cbz.getAbsolutePath();
        DataContainer.getInstance().selectedComic = comic;

        final List<Integer> progress = new ArrayList<>();
        Unzipper.unzip(context, "file://" + cbz.getAbsolutePath(), comic.name, new IProgressListener() {
            @Override
            public void onLoadingProgressEvent(int current, int total) {
                progress.add(current);
            }
        });

        // The cache folder is named after the comic, so "Saga #1" becomes Saga_1.
        File folder = new File(context.getCacheDir(), "Saga_1");
        assertEquals(folder.getPath(), comic.baseFilesFolderPath);
        assertEquals(30, comic.listPages.size());
        assertEquals(30, comic.getRealPagesCount());
        // Page names lose the path separator and the dot, so Pages/page01.JPG is stored as
        // Pagespage01JPG.
        assertEquals("Pagespage01JPG", comic.listPages.get(0));
        assertEquals("Pagespage30JPG", comic.listPages.get(29));
        assertTrue(new File(folder, "Pagespage30JPG").isFile());
        // Ten calls for 30 pages, one after every third page, with the last at 30.
        assertEquals("[3, 6, 9, 12, 15, 18, 21, 24, 27, 30]", progress.toString());
        assertEquals("Saga", MetadataHelper_.getInstance_(context).getMetadataForComic(comic).series);
    }

    @Test
    public void unzipFirstPageSetsTheCover() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Comic comic = new Comic();
        Unzipper.unzipFirstPage(context, comic, makeCbz(context).getAbsolutePath(), "Saga #1");

        // The cover is the first page by name, page01, even though it was the last entry written.
        assertEquals("file://" + new File(context.getCacheDir(), "Saga_1/Pagespage01JPG").getPath(), comic.coverPath);
    }

    /** Spoils the first byte of an entry of a stored RAR, so that its extraction fails its CRC. */
    private static void spoil(File rar, String entry) throws IOException {
        // ISO-8859-1 turns each byte into exactly one char, so the index found in the string is
        // the entry name's byte offset in the file; XOR 1 flips the lowest bit of the byte just
        // past the name.
        byte[] bytes = Files.readAllBytes(rar.toPath());
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf(entry) + entry.length()] ^= 1;
        Files.write(rar.toPath(), bytes);
    }

    @Test
    public void unrarTakesUpperCasePagesGoesPastBrokenMetadataAndClosesTheArchive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cbr = Fixtures.cbr(context.getFilesDir().getPath(), "test.cbr", "ComicInfo.xml", "PAGE01.JPG", "PAGE02.JPG");
        // ComicInfo.xml is broken before any extraction, so both calls below must carry on past
        // bad metadata.
        spoil(cbr, "ComicInfo.xml");
        Comic comic = new Comic();
        comic.name = "Saga #2";
        DataContainer.getInstance().selectedComic = comic;

        Unrarrer.unrarFirstFile(context, comic, cbr.getPath(), comic.name);
        assertEquals("file://" + new File(context.getCacheDir(), "Saga_2/PAGE01JPG").getPath(), comic.coverPath);
        // The archive must be closed again once the first page is out.
        assertFalse(Fixtures.isOpen(cbr.getPath()));

        Unrarrer.unrar(context, cbr.getPath(), comic.name, null);
        // The broken ComicInfo.xml is neither a page nor an error, so only the two pages are
        // listed.
        assertEquals(Arrays.asList("PAGE01JPG", "PAGE02JPG"), comic.listPages);
        assertEquals(2, comic.getRealPagesCount());
        assertFalse(Fixtures.isOpen(cbr.getPath()));

        // A page that cannot be extracted fails the open, as in a cbz.
        spoil(cbr, "PAGE02.JPG");
        try {
            Unrarrer.unrar(context, cbr.getPath(), comic.name, null);
            fail("a broken page was taken");
        } catch (Exception expected) {
            // Even a failed open must leave the archive closed.
            assertFalse(Fixtures.isOpen(cbr.getPath()));
        }
    }
}
