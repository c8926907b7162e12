package com.jalnotor.acr.android.comics;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.api.parse.IParseUserRefreshedListener;
import com.jalnotor.acr.android.api.parse.ParseComic;
import com.jalnotor.acr.android.api.parse.ParseComicsCollection;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.StorageUtils;
import com.jalnotor.acr.android.tools.Strings;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class handles all operations concerning the search and indexing of the comics.
 */
public abstract class ComicsManager {

    /**
     * These extensions are matched by substring, not suffix, both when scanning and when stripping
     * names.
     */
    public static final String CBR_EXTENSION = ".cbr";
    public static final String CBZ_EXTENSION = ".cbz";
    public static final String PDF_EXTENSION = ".pdf";
    public static final String ZIP_EXTENSION = ".zip";
    public static final String RAR_EXTENSION = ".rar";
    public static final String EPUB_EXTENSION = ".epub";
    public static final String MOON_READER = ".MoonReader";

    private static final String DRIVE_PACKAGE_NAME = "com.google.android.apps.docs";

    private static final String EMPTY_STRING = "";

    /**
     * Holds names, not paths, of PDFs already in the library. This shared static state is refilled
     * on every searchForComics call.
     */
    private static final List<String> listImportedPdfComics = new ArrayList<String>();

    /**
     * Find a comic in the library from its name.
     *
     * @param name Name of the comic.
     * @return Comic from its name, null if no comic.
     */
    public static Comic getComicFromLibraryFromName(String name) {

        // Matches return from inside the loop. Any exception, such as a comic with a null name,
        // ends in null.
        try {
            if (DataContainer.getInstance().user != null && !DataContainer.getInstance().user.listComics.isEmpty()) {
                for (Comic comic : DataContainer.getInstance().user.listComics)
                    if (comic.name.equals(name))
                        return comic;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Check if a comic with this name already exist in user's comics library.
     *
     * @param name The name of the comic.
     * @return True if the comic exists, else false.
     */
    public static boolean isComicAlreadyExists(String name) {

        // Exact, case-sensitive name match; the first hit wins.
        for (Comic comic : DataContainer.getInstance().user.listComics) {
            if (comic.name.equals(name))
                return true;
        }

        return false;
    }

    /**
     * Open a collection of comics from its name.
     *
     * @param name Name of collection
     * @return ComicsCollection object from its name, null if no comic.
     */
    public static ComicsCollection getCollectionFromName(String name) {

        if (DataContainer.getInstance().user != null && !DataContainer.getInstance().user.listCollections
                .isEmpty()) {
            // Exact, case-sensitive match; the first collection with the name wins.
            for (ComicsCollection collection : DataContainer.getInstance().user.listCollections)
                if (collection.name.equals(name))
                    return collection;
        }
        return null;
    }

    /**
     * Take a name and clean it to avoid encoding issues and other bad characters.
     *
     * @param name String name to be cleaned
     * @return String with bad characters removed
     */
    public static String cleanName(String name) {
        // Every occurrence is replaced, not just the first. Example: "Batman #12 - Part.1" becomes
        // "Batman_12__Part1".
        return name.replace("#", EMPTY_STRING)
                .replace("/", EMPTY_STRING)
                .replace("-", EMPTY_STRING)
                .replace(" ", "_")
                .replace(".", EMPTY_STRING)
                .replace("%23", "ep");
    }

    /**
     * Replace HTML characters from the path like %20 and remove the comic extensions
     *
     * @param path original path
     * @return returned path
     */
    public static String cleanFileName(String path) {
        // Strips matches anywhere in the string and is case-sensitive. "My_Comic%20Vol.cbz"
        // becomes "My Comic Vol", while ".CBZ" stays.
        return path.replace("_", " ")
                .replace("%20", " ")
                .replace(CBZ_EXTENSION, EMPTY_STRING)
                .replace(CBR_EXTENSION, EMPTY_STRING)
                .replace(PDF_EXTENSION, EMPTY_STRING)
                .replace(EPUB_EXTENSION, EMPTY_STRING);
    }

    /**
     * Extract the comic's name from its path
     *
     * @param path Comic path
     * @return Comic's name
     */
    public static String getComicNameFromPath(String path) {
        // The last "/" segment is the file name, and a path without "/" is used whole. Example:
        // "/sdcard/Comics/Foo_Bar.cbr" gives "Foo Bar".
        String[] parts = path.split("\\/");
        String name = parts[parts.length - 1];
        return cleanFileName(name);
    }

    /**
     * Look for comics in the device and refresh the library.
     *
     * @param context            Application context
     * @param checkingForSDCards True if we're checking SD Cards;
     * @return True if the library has been updated
     */
    public static boolean searchForComics(Context context, boolean checkingForSDCards) {

        // This set is extended in place with the user's SD card path below.
        HashSet<String> allStoragesLocations = StorageUtils.getStorageSet(context, checkingForSDCards);
        Set<String> collectedPaths = new HashSet<String>();
        boolean hasDiffs = false;

        // SD Card
        if (!Strings.isNullOrEmpty(DataContainer.getInstance().user.sdCardPath))
            allStoragesLocations.add(DataContainer.getInstance().user.sdCardPath);

        // This list must be rebuilt before scanning, since getAllFilesInDirectory reads it to
        // decide which PDFs to keep.
        listImportedPdfComics.clear();
        for (Comic comic : DataContainer.getInstance().user.listComics) {
            if (comic.isPdf()) {
                String[] slash = comic.filePath.split(File.separator);
                String name = slash[slash.length - 1];
                listImportedPdfComics.add(name);
            }
        }

        // Collect all the files for all found storages
        for (String mntPoints : allStoragesLocations)
            collectedPaths.addAll(getAllFilesInDirectory(context, collectedPaths, mntPoints));

        // Add temp Comics
        if (!checkingForSDCards) {
            // The app cache directory is scanned only on the main pass, not the SD-card pass.
            Set<String> tempList = getAllFilesInDirectory(context, collectedPaths, context.getCacheDir().toString());
            collectedPaths.addAll(tempList);
        }

        Log.d("ACR", "Comics found: " + collectedPaths.size() + "/SD card: " + checkingForSDCards);

        // If no file is found at all, the library is left untouched and false is returned.
        if (collectedPaths.size() > 0) {
            // Keyed by name, so if two stored comics share a name, the later one wins.
            ArrayMap<String, Comic> alreadyExistingNamesAndCoverPath = new ArrayMap<String, Comic>(DataContainer.getInstance().user.listComics.size());
            for (Comic line : DataContainer.getInstance().user.listComics) {
                alreadyExistingNamesAndCoverPath.put(line.name, line);
            }

            // check if we have items that are not already imported
            boolean foundNew = false;
            for (String line : collectedPaths) {
                String comicName = getComicNameFromPath(line);
                if (!alreadyExistingNamesAndCoverPath.containsKey(comicName)) {
                    foundNew = true;
                }
            }

            // Check if we lost some comics
            if (DataContainer.getInstance().user.listComics.size() != collectedPaths.size()) {
                foundNew = true;
            }

            if (foundNew) {
                List<String> alreadyAddedComicsName = new ArrayList<String>();

                // Only the main scan clears the library and rebuilds it from disk. The SD-card
                // pass appends to the existing list the comics it does not hold yet.
                if (!checkingForSDCards)
                    DataContainer.getInstance().user.listComics.clear();
                else
                    alreadyAddedComicsName.addAll(alreadyExistingNamesAndCoverPath.keySet());

                for (String line : collectedPaths) {
                    String comicName = getComicNameFromPath(line);
                    // When two paths yield the same name, only the first one iterated becomes a
                    // comic, and set order decides which.
                    if (!alreadyAddedComicsName.contains(comicName)) {
                        Comic comic = new Comic();
                        comic.filePath = line;
                        comic.name = comicName;

                        // Existing comic ?
                        if (alreadyExistingNamesAndCoverPath.containsKey(comicName)) {
                            // Transfer cover path to avoid recreating
                            Comic correspondingExistingComic = alreadyExistingNamesAndCoverPath.get(comicName);

                            // Favourite flag, read count, page index, pages and folder are carried
                            // over too, so reading state survives the rebuild.
                            comic.baseFilesFolderPath = correspondingExistingComic.baseFilesFolderPath;
                            comic.coverPath = correspondingExistingComic.coverPath;
                            comic.listPages = correspondingExistingComic.listPages;
                            comic.isAFavoriteOne = correspondingExistingComic.isAFavoriteOne;
                            comic.readCount = correspondingExistingComic.readCount;
                            comic.currentPageIndex = correspondingExistingComic.currentPageIndex;

                            // Only EPUB
                            if (AcrApplication.getAppType(context) == AcrApplication.APP_TYPE.EPUB) {
                                comic.name = correspondingExistingComic.name;
                            }

                            // Set isLoaded to true
                            if (correspondingExistingComic.listPages.size() > 1) {
                                comic.isLoaded = true;
                            }
                        }

                        // Add
                        DataContainer.getInstance().user.listComics.add(comic);
                        alreadyAddedComicsName.add(comicName);
                    }
                }
                Log.d("ACR", "Final count of comics: " + DataContainer.getInstance().user.listComics.size());

                // Saved only when the library was rebuilt.
                DataContainer.getInstance().saveComicsLib();
                hasDiffs = true;
            }
        }

        return hasDiffs;
    }

    /**
     * Search & add valid files to a set.
     *
     * @param context        Application context
     * @param collectedPaths Set of paths collected before.
     * @param directory      String directory to search
     * @return Set of valid file paths found in the directory.
     */
    private static Set<String> getAllFilesInDirectory(Context context, Set<String> collectedPaths, String directory) {

        Set<String> foundPaths = new HashSet<String>();

        // Recursive depth-first walk. A folder whose listing returns null, or whose path contains
        // the Drive package name, contributes nothing.
        File currentFile = new File(directory);

        // Check if directory exists
        if (currentFile.exists()) {
            File[] files = currentFile.listFiles();

            // If we didn't have access to the folder, return empty set
            if (files == null) {
                // Do nothing
            }
            // No storage folder
            else if (directory.contains(DRIVE_PACKAGE_NAME)) {
                // Do nothing
            } else if (currentFile.getName().startsWith(".")) {
                // Hidden folders are not scanned
            } else {
                for (File f : files) {

                    // Is this really a file?
                    if (!f.isDirectory()) {
                        // Lower-cased with the device locale. Extensions are then found by
                        // substring, so "x.cbz.bak" also matches.
                        String fName = f.getName().toLowerCase(Locale.getDefault());

                        // Files starting with "." shouldn't appear in the list
                        if (fName.startsWith(".")) {

                            // Runtime specific conditions
                        } else if (AcrApplication.getAppType(context) == AcrApplication.APP_TYPE.EPUB) {
                            // In EPUB mode only .epub files count, and anything under a
                            // ".MoonReader" path is excluded.
                            if (fName.contains(EPUB_EXTENSION) && (!f.getPath().contains(MOON_READER))) {
                                foundPaths.add(f.getPath());
                            }

                        } else {
                            // Viewable comic file
                            if (fName.contains(CBZ_EXTENSION) || fName.contains(CBR_EXTENSION)) {
                                foundPaths.add(f.getPath());
                            }

                            // Condition only for PDF: keep only already imported ones
                            else if (fName.contains(PDF_EXTENSION)) {
                                // PDFs are never discovered, only kept. A file is added when its
                                // path contains the file name of a PDF already in the library, and
                                // as a substring test, "a.pdf" also matches ".../data.pdf".
                                for (String pdfName : listImportedPdfComics) {
                                    if (f.getPath().contains(pdfName)) {
                                        foundPaths.add(f.getPath());
                                    }
                                }
                            }
                        }

                        // Directory
                    } else {
                        foundPaths.addAll(getAllFilesInDirectory(context, collectedPaths, f.getPath()));
                    }

                }
            }
        }

        return foundPaths;
    }

    /**
     * Clear common unnecessary pages image from comics
     */
    public static void clearPagesFromOldComics() {
        try {
            for (Comic comic : DataContainer.getInstance().user.listComics) {
                // 1,209,600,000 ms = 14 × 86,400,000, i.e. two weeks. Pages are dropped but the
                // comic stays, and the library is saved even if nothing changed.
                if ((System.currentTimeMillis() - comic.lastAccessDate) > 1209600000) { // 2 weeks
                    comic.listPages.clear();
                }
            }
            DataContainer.getInstance().saveComicsLib();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolve conflicts that may occur in the user model created by the Parse user
     */
    public static void resolveUserConflicts(final IParseUserRefreshedListener listener) {

        // Every failure path (offline, a throwing fetch, or a fetch error) reports through
        // onParseUserError. The work itself runs in the callback once fetchInBackground completes.
        if (ParseHelper.isConnected()) {
            final ParseUser parseUser = ParseUser.getCurrentUser();

            // Refresh user
            try {
                parseUser.fetchInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser object, ParseException e) {
                        if (e != null) {
                            listener.onParseUserError(e);
                            e.printStackTrace();
                        }

                        // User fetched successfully
                        else {

                            // Refresh user extension and Parse classes
                            ParseHelper.refreshUserExtension();

                            boolean savingNeeded = false;

                            ////////////////////////
                            // Last read comic
                            long localLastReadComicUpdate = DataContainer.getInstance().user.lastReadComicUpdate;
                            // The remote last-read comic is adopted only when the server record
                            // changed after the local stamp, a local last-read comic exists, and
                            // the remote name resolves in the library. The stamp then becomes the
                            // current time.
                            if (parseUser.getUpdatedAt().getTime() > localLastReadComicUpdate) {

                                if (DataContainer.getInstance().user.lastReadComic != null) {
                                    Object lastReadComicReference = parseUser.get("lastReadComic");
                                    if (lastReadComicReference != null) {
                                        String lastReadComicName = lastReadComicReference.toString();
                                        if (!DataContainer.getInstance().user.lastReadComic.name.equals(lastReadComicName)) {
                                            Comic parseLastReadComic = getComicFromLibraryFromName(lastReadComicName);
                                            if (parseLastReadComic != null) {
                                                DataContainer.getInstance().user.lastReadComic = parseLastReadComic;
                                                DataContainer.getInstance().user.lastReadComicUpdate = System.currentTimeMillis();
                                            }
                                        }
                                    }
                                }
                            }

                            List<ParseComic> listParseComics = ParseHelper.getListParseComics();

                            if (listParseComics != null) {
                                // Look for conflicts
                                for (ParseComic parseComic : listParseComics) {

                                    Comic comic = getComicFromLibraryFromName(parseComic.name);
                                    if (comic != null) {

                                        // Issue A: the cloud version is newer or the comic was never read locally
                                        if (parseComic.lastUpdate > comic.lastAccessDate || comic.readCount == 0) {

                                            // Update local version
                                            Log.d("ACR", "We're updating " + comic.name + " from Parse. Favorite is " + parseComic.isFavoriteOne);
                                            comic.currentPageIndex = parseComic.currentPageIndex;
                                            comic.isAFavoriteOne = parseComic.isFavoriteOne;

                                            // Issue B: we have read history and a cloud version is older
                                        } else {
                                            // Local state is pushed only when pages are loaded.
                                            // With an empty page list, neither side changes.
                                            if (comic.listPages.size() > 0) {
                                                savingNeeded = true;
                                                parseComic.currentPageIndex = comic.currentPageIndex;
                                                parseComic.isFavoriteOne = comic.isAFavoriteOne;
                                            }
                                        }

                                        // Keep the highest read count
                                        if (comic.readCount > parseComic.readTimesCount) {
                                            parseComic.readTimesCount = comic.readCount;
                                        }
                                    }
                                }

                                // Now checking collections
                                for (ParseComicsCollection parseCollection : ParseHelper.getListParseComicsCollection()) {
                                    ComicsCollection comicsCollection = getCollectionFromName(parseCollection.name);

                                    // Same as previously, but child iteration
                                    if (comicsCollection != null) {

                                        // Replace remote version if local version is more modern
                                        if (parseCollection.lastUpdate <= comicsCollection.lastUpdate
                                                && !comicsCollection.getListComicsName().isEmpty()) {

                                            parseCollection.tags = comicsCollection.tags;
                                            parseCollection.listComicsName = comicsCollection.getListComicsName();
                                            savingNeeded = true;

                                        } else {
                                            // Replace local version if remote version is more modern
                                            comicsCollection.tags = parseCollection.tags;

                                            // Transform the list
                                            for (String comicName : parseCollection.listComicsName) {
                                                Comic comic = getComicFromLibraryFromName(comicName);
                                                if (comic != null) {
                                                    comicsCollection.addComicToCollection(comic);
                                                }
                                            }
                                        }

                                    } else if (!parseCollection.listComicsName.isEmpty()) {
                                        ComicsCollection collectionToAdd = new ComicsCollection(parseCollection.name, parseCollection.tags);

                                        for (String comicString : parseCollection.listComicsName) {
                                            Comic comic = getComicFromLibraryFromName(comicString);
                                            if (comic != null && !collectionToAdd.getListComicsName().contains(comicString)) {
                                                collectionToAdd.addComicToCollection(comic, false);
                                            }
                                        }
                                        DataContainer.getInstance().user.listCollections.add(collectionToAdd);
                                    }
                                }

                                // Upload happens only when a remote object took local values.
                                // saveEventually queues it until the network allows.
                                if (savingNeeded) {
                                    ParseHelper.prepareUserForSave();
                                    ParseUser.getCurrentUser().saveEventually();
                                }

                                listener.onParseUserRefreshed();
                            } else {
                                listener.onParseUserError(new Exception("No comics list in the user extension"));
                            }
                        }
                    }
                });

            } catch (Exception e) {
                listener.onParseUserError(e);
                e.printStackTrace();
            }
        } else {
            listener.onParseUserError(new Exception("Network not available"));
        }
    }

    /**
     * Delete a comic from library and remove original file if needed
     *
     * @param comicToDelete Comic (must exist in library)
     * @throws Exception
     */
    public static void deleteComicFromLibrary(Comic comicToDelete) throws Exception {

        // The path is captured first. The comic is removed from every collection and the library,
        // and the library saved, before any file is touched.
        String comicPath = comicToDelete.filePath;

        // If necessary, removing from collections
        for (ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
            collection.removeComic(comicToDelete);
        }

        // Then finally, removing from library
        DataContainer.getInstance().user.listComics.remove(comicToDelete);
        DataContainer.getInstance().saveComicsLib();

        // Then delete the original archive
        if (!comicToDelete.isImported) {
            File comicFile = new File(comicPath);
            if (comicFile.exists()) {
                comicFile.delete();
            }
        }

        // Then removing the folder with the images
        if (comicToDelete.baseFilesFolderPath != null) {

            // Don't remove it if it's a PDF
            if (!comicToDelete.isPdf()) {
                File folder = new File(comicToDelete.baseFilesFolderPath);

                // Only delete the content of an existing directory
                if (folder.exists() && folder.isDirectory()) {
                    // Only files directly inside are removed. The folder itself is left, and a
                    // non-empty subfolder fails to delete.
                    for (File file : folder.listFiles()) {
                        file.delete();
                    }
                }
            }
        }
    }
}
