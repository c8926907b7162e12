package com.jalnotor.acr.android.comics;

import android.content.Context;
import android.util.Log;

import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.interfaces.IProgressListener;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FileUtils;
import com.jalnotor.acr.android.tools.Strings;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Unpacks RAR comic archives into the app cache, one folder per comic, and keeps image entries as
 * pages.
 */
public class Unrarrer {

    /**
     * A name counts as an image if it contains any of these strings anywhere, not only as a
     * suffix. Callers read indexes 0 to 2, so this list needs at least three entries.
     */
    private static final List<String> ALLOWED_EXTENSIONS = new ArrayList<String>(Arrays.asList("jpg", "jpeg", "png"));

    /**
     * Stripped from incoming URIs to get a plain path, and put back in front of the cover path.
     */
    private static final String FILE_BASEPATH = "file://";

    /**
     * On compare les filesHeader par leur nom de fichier
     */
    private static final Comparator<FileHeader> fileHeaderComparator = new Comparator<FileHeader>() {
        // Case-insensitive, character-by-character name order gives page order, so "page10.jpg"
        // sorts before "page2.jpg".
        @Override
        public int compare(FileHeader fileHeader, FileHeader fileHeader2) {
            return fileHeader.getFileNameString().compareToIgnoreCase(fileHeader2.getFileNameString());
        }
    };

    /**
     * Extracts every image into cache/<cleaned name> and rebuilds selectedComic's page list.
     * selectedComic must already be set, because its page list is cleared before any null check.
     */
    public static void unrar(Context context, String uriFilename, String name, IProgressListener listener) throws Exception {
        FileOutputStream os = null;
        Archive arch = null;

        try {
            String fileLocation;
            StringBuilder sbPath = new StringBuilder();

            // We create the working directory
            int iteration = 0;
            // The folder comes from the cleaned comic name, so two comics whose names clean to the
            // same value share a folder.
            String filesBaseFolder = context.getCacheDir() + File.separator + ComicsManager.cleanName(name);
            File baseFolder = new File(filesBaseFolder);
            // Only the last folder level is created. The result is ignored, so an existing folder
            // is reused.
            baseFolder.mkdir();

            uriFilename = uriFilename.replace(FILE_BASEPATH, "");
            File rar = new File(uriFilename);

            if (!rar.exists()) {
                throw new FileNotFoundException();
            }

            arch = new Archive(rar);

            // Encrypted archives are closed and rejected before anything is written.
            if (arch.isEncrypted()) {
                arch.close();
                throw new IOException("Access denied");
            }

            // In order to reset the files count and not increase it upon list re-generation
            DataContainer.getInstance().selectedComic.listPages.clear();

            List<FileHeader> listFiles = arch.getFileHeaders();
            // Sorts the archive's own header list in place, so entries are extracted in name
            // order.
            Collections.sort(listFiles, fileHeaderComparator);
            int size = listFiles.size();

            // Pages are counted only on the first pass, on the lowercased cleaned name as below.
            if (DataContainer.getInstance().selectedComic.getRealPagesCount() == 0) { // Only if the count has not already been incremented
                // That's the first time we process this comic. Get the number of pages
                for (FileHeader loopFile : listFiles) {
                    String filePath = ComicsManager.cleanName(loopFile.getFileNameString()).toLowerCase(Locale.US);

                    if (filePath.contains(ALLOWED_EXTENSIONS.get(0)) || filePath.contains(ALLOWED_EXTENSIONS.get(1)) || filePath.contains(ALLOWED_EXTENSIONS.get(2))) {
                        DataContainer.getInstance().selectedComic.increasePagesCount();
                    }
                }
            }

            String rackMetadata = null;
            // Entry names are lowercased before comparison, so "ComicInfo.xml" in any case
            // matches.
            String comicFormat = Comic.CR_FILE.toLowerCase(Locale.US);

            for (FileHeader loopFile : listFiles) {
                String filename = ComicsManager.cleanName(loopFile.getFileNameString());
                sbPath.append(filesBaseFolder);
                sbPath.append(File.separator);
                sbPath.append(filename);

                fileLocation = sbPath.toString();

                // Entries whose target path is already in the page list are not extracted again.
                if (DataContainer.getInstance().selectedComic != null && !DataContainer.getInstance().selectedComic.listPages.contains(fileLocation)) {
                    String location = fileLocation.toLowerCase(Locale.US);

                    // The full path is lowercased, so ".JPG" and ".Png" also match.
                    if (location.contains(ALLOWED_EXTENSIONS.get(0)) || location.contains(ALLOWED_EXTENSIONS.get(1)) || location.contains(ALLOWED_EXTENSIONS.get(2))) {
                        extractFile(os, arch, loopFile, fileLocation);
                        iteration++;

                        DataContainer.getInstance().selectedComic.addPage(filename);
                    } else if (loopFile.getFileNameString().toLowerCase(Locale.US).contains(comicFormat)) {
                        try {
                            // Whatever the entry's path inside the archive, the metadata is
                            // written to this fixed name in the comic folder.
                            String metadataFileLocation = filesBaseFolder + File.separator + Comic.CR_FILE;
                            extractFile(os, arch, loopFile, metadataFileLocation);
                            rackMetadata = FileUtils.readFile(new File(metadataFileLocation));
                        } catch (Exception e) {
                            // A metadata failure is only printed: the pages are still extracted.
                            e.printStackTrace();
                        }
                    }
                }

                // Clears the builder so the next entry's path does not append to this one.
                sbPath.setLength(0); // This is a better way to reset StringBuilder
                // iteration grows only for images, so every non-image entry re-fires the event at
                // the current count. For example, leading non-image entries each report 0 of size.
                if (iteration % 3 == 0) {
                    if (listener != null)
                        listener.onLoadingProgressEvent(iteration, size);
                }
            }

            Log.d("ACR", "Pages count: " + DataContainer.getInstance().selectedComic.listPages.size());
            DataContainer.getInstance().selectedComic.baseFilesFolderPath = filesBaseFolder;
            // Sorted again because the page list is filled in extraction order.
            Collections.sort(DataContainer.getInstance().selectedComic.listPages, String.CASE_INSENSITIVE_ORDER);
            arch.close();

            // Get rack metadata
            if (!Strings.isNullOrEmpty(rackMetadata)) {
                // Metadata is saved only after the archive is closed, keyed by the comic's name.
                MetadataHelper_.getInstance_(context).parseAndSaveMetadataForRack(DataContainer.getInstance().selectedComic.name, rackMetadata);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Also closes the archive when an entry fails.
            if (arch != null) {
                arch.close();
            }
        }
    }

    /**
     * Writes one entry to fileLocation, replacing any existing file. Exceptions and Errors are
     * printed and thrown again, so the caller sees a failed write.
     */
    private static void extractFile(FileOutputStream os, Archive arch, FileHeader file, String fileLocation) throws Exception {
        try {
            os = new FileOutputStream(fileLocation);
            BufferedOutputStream bos = new BufferedOutputStream(os);

            arch.extractFile(file, bos);
            // Closing the buffered stream flushes it and closes the underlying file.
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } catch (Error ere) {
            ere.printStackTrace();
            throw ere;
        }
    }

    /**
     * Extracts only the first image in name order as the comic's cover. Every failure, including a
     * missing or encrypted archive, is logged here and not thrown; only a failure to close the
     * archive is.
     */
    public static void unrarFirstFile(Context context, Comic comic, String uriFilename, String name) throws IOException {
        Archive arch = null;

        try {
            String fileLocation;

            // We create the working directory
            String filesBaseFolder = context.getCacheDir() + File.separator + ComicsManager.cleanName(name);
            File baseFolder = new File(filesBaseFolder);
            baseFolder.mkdir();

            uriFilename = uriFilename.replace(FILE_BASEPATH, "");
            File rar = new File(uriFilename);

            if (!rar.exists()) {
                throw new FileNotFoundException();
            }

            Log.d("ACR", "Trying to open comic archive at " + rar.getAbsolutePath());
            arch = new Archive(rar);

            if (arch.isEncrypted()) {
                arch.close();
                throw new IOException("Access denied");
            }

            FileHeader localFileHeader = null;

            // On intervertit les fichiers de manière ordonnée
            List<FileHeader> listFiles = new ArrayList<FileHeader>(arch.getFileHeaders());
            Collections.sort(listFiles, fileHeaderComparator);

            // We loop through files until we find an image
            for (FileHeader fileHeader : listFiles) {
                // Directories are skipped. The name is lowercased, so "PAGE.JPG" is picked too.
                if (fileHeader.isDirectory()) {
                    continue;
                }

                String fileName = fileHeader.getFileNameString().toLowerCase(Locale.US);
                if (fileName.contains(ALLOWED_EXTENSIONS.get(0)) || fileName.contains(ALLOWED_EXTENSIONS.get(1)) || fileName.contains(ALLOWED_EXTENSIONS.get(2))) {
                    localFileHeader = fileHeader;
                    break;
                }
            }

            if (localFileHeader == null) {
                // Caught below: the comic's cover stays unchanged.
                throw new Exception("No file in archive");
            }

            fileLocation = filesBaseFolder + File.separator + ComicsManager.cleanName(localFileHeader.getFileNameString());

            FileOutputStream os = null;
            extractFile(os, arch, localFileHeader, fileLocation);

            String location = fileLocation.toLowerCase(Locale.US);
            // The cover is set only if the cleaned path still contains an image extension.
            if (location.contains(ALLOWED_EXTENSIONS.get(0)) || location.contains(ALLOWED_EXTENSIONS.get(1)) || location.contains(ALLOWED_EXTENSIONS.get(2))) {
                comic.baseFilesFolderPath = filesBaseFolder;
                comic.coverPath = FILE_BASEPATH + fileLocation;
            }
        } catch (Exception ex) {
            Log.e("ACR", "OMG we fail at unrar", ex);
        } finally {
            if (arch != null) {
                arch.close();
            }
        }
    }

}
