package com.jalnotor.acr.android.models;

import android.support.annotation.NonNull;

import com.jalnotor.acr.android.tools.Converter;
import com.jalnotor.acr.android.tools.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A comic with its page file names, reading state and ordering rules.
 */
@SuppressWarnings("WeakerAccess")
public class Comic implements Comparable<Comic>
{
    public static final String SHARP_EP = " #";
    public static final String EP = " ep";
    public static final String COSMIC_COMMA = ",";

    /**
     * Checks use contains, so a path holding this prefix anywhere is left as is.
     */
    public static final String FILE_BASEPATH = "file://";
    public static final String CR_FILE = "Comicinfo.xml";

    public String name;
    public String filePath;
    public String baseFilesFolderPath;
    public String coverPath;
    public List<String> listPages = new ArrayList<>();
    // The real page count will be almost the same as listPages.size() excepted that listPage could
    // be not full set yet so the global number of pages can be different from the actual
    // listPage length.
    private int pagesCount = 0;


    // Flags
    public boolean isAFavoriteOne = false;

    /*
    Tracking fields
     */
    public long creationDateTS = System.currentTimeMillis();
    public int currentPageIndex = 0;
    public int sc = 0;

    // Timestamp in millis
    public long lastAccessDate = System.currentTimeMillis();
    public int readCount = 0;

    public boolean isLoaded = false;
    public boolean isImported = false;

    /**
     * Adds the file scheme unless it is already present. A null cover stays null.
     */
    public String getCoverPath()
    {
        // Ensure the cover path is prefixed with the file scheme
        if (coverPath != null && !coverPath.contains(FILE_BASEPATH))
            return FILE_BASEPATH + coverPath;
        else
            return coverPath;

    }

    public String getComicPagePath(int pageIndex)
    {
        String pagePath;

        // An index past the end falls back to the first page. An empty page list gives "".
        if (listPages.size() <= pageIndex && listPages.size() > 0)
            pagePath = FILE_BASEPATH + baseFilesFolderPath + File.separator + listPages.get(0);
        else if (listPages.size() == 0)
            pagePath = "";
        else
            pagePath = FILE_BASEPATH + baseFilesFolderPath + File.separator + listPages.get(pageIndex);

        return pagePath;
    }

    public void addPage(String filePath)
    {
        // Duplicate page names are ignored, so each page appears once.
        if (!listPages.contains(filePath))
            listPages.add(filePath);
    }

    @Override
    public int compareTo(@NonNull Comic another)
    {
        // An unnamed comic sorts first, and two unnamed ones are equal. A named comic sorts after a
        // null or unnamed one.
        int result = -1;

        if (Strings.isNullOrEmpty(name))
            result = another == null || Strings.isNullOrEmpty(another.name) ? 0 : -1;
        else if (another != null && !Strings.isNullOrEmpty(another.name))
        {
            int index1 = getIndexFromName(name);
            int index2 = getIndexFromName(another.name);

            // We want to compare only files which have epXX and which have a common base name
            if (index1 >= 1 && index2 >= 1 && Strings.getSimilarityLevel(name, another.name) >= 5)
            {
                if (index1 <= index2)
                    result = index1 < index2 ? -1 : 0;
                else // index1 > index2 => 2 is before 1
                    result = 1;
            }
            else
            {
                result = name.compareTo(another.name);
            }
        }
        else
            result = 1;

        return result;
    }

    /**
     * " ep" is checked before " #". The token after the marker, up to the next space, goes to
     * Converter.toInt. Without either marker the index is 0.
     */
    public static int getIndexFromName(String comicName)
    {
        int index1 = 0;
        if (comicName.contains(EP))
            index1 = Converter.toInt(comicName.split(EP, -1)[1].split(" ", -1)[0]);
        else if (comicName.contains(SHARP_EP))
            index1 = Converter.toInt(comicName.split(SHARP_EP, -1)[1].split(" ", -1)[0]);

        return index1;
    }

    /**
     * Same episode-aware order as compareTo, applied to plain names such as page files.
     */
    public static final Comparator<String> AstonishingNamesComparator = new Comparator<String>()
    {

        @Override
        public int compare(String s, String s1)
        {
            int result = 1;

            int index1 = getIndexFromName(s);
            int index2 = getIndexFromName(s1);

            // We want to compare only files which have epXX and which have a common base name
            if (index1 >= 1 && index2 >= 1 && Strings.getSimilarityLevel(s, s1) >= 5)
            {
                if (index1 <= index2)
                    result = index1 < index2 ? -1 : 0;
                else // index1 > index2 => 2 is before 1
                    result = 1;
            }
            else
            {
                result = s.compareTo(s1);
            }

            return result;
        }
    };


    /**
     * Comics being read come before all others. Otherwise the order from compareTo is kept.
     */
    public static final Comparator<Comic> AstonishingComparator = new Comparator<Comic>()
    {

        @Override
        public int compare(Comic comic1, Comic comic2)
        {
            int result = comic1.compareTo(comic2);

            if (comic1.isReadingInProgress() && !comic2.isReadingInProgress())
                result = -1;
            else if (comic2.isReadingInProgress() && !comic1.isReadingInProgress())
                result = 1;

            return result;
        }
    };

    /**
     * Orders by the name of the folder holding the original file.
     */
    public static final Comparator<Comic> FolderComparator = new Comparator<Comic>()
    {
        @Override
        public int compare(Comic comic, Comic comic2)
        {
            return comic.getOriginalFileFolder().compareTo(comic2.getOriginalFileFolder());
        }
    };


    @Override
    public String toString()
    {
        return "Comic{" +
                "name='" + name + '\'' +
                ", filePath='" + filePath + '\'' +
                ", baseFilesFolderPath='" + baseFilesFolderPath + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", listPages=" + listPages +
                ", isAFavoriteOne=" + isAFavoriteOne +
                ", isLoaded=" + isLoaded +
                ", isImported=" + isImported +
                '}';
    }

    public boolean isZip()
    {
        // Looks for the extension anywhere in the path, case-sensitively, unlike isPdf and isEpub.
        return !Strings.isNullOrEmpty(filePath) && (filePath.contains(".cbz") || filePath.contains(".zip"));
    }

    public boolean isRar()
    {
        return !Strings.isNullOrEmpty(filePath) && (filePath.contains(".cbr") || filePath.contains(".rar"));
    }

    /**
     * Algorithm to determine the correct comic cover (must be used only on list pages sorted by name)
     * <p/>
     * Check if we have at least 3 pages (otherwise pages[0] is cover).
     * <ul>
     * <li>Suppose that listpages.size >= 3, we have three pages a, b and c</li>
     * <li>If the names of a and b are not similar while the names of b and c are,
     * then b is the cover, otherwise a is the cover</li>
     * </ul>
     *
     * @return The best suited path cover
     */
    public String determineCoverPath()
    {
        /*
         * Cosmic comics  sample:
         *
         * Warrior Nun_Villain02_Cosmic_00.jpg
         * Warrior Nun_Villain02_Cosmic_02a.jpg
         * Warrior Nun_Villain02_Cosmic_02b.jpg
         * Warrior Nun_Villain02_Cosmic_03-16.jpg
         *
         * the cover is page 2, not page 1 (2b is the page and 2a the bonus page)
         */
        if (listPages.size() >= 3)
        {
            /*
             * We use >= 3 because if < 3 we input an out of bound index exception
             */
            String page1Path = listPages.get(0);
            String page2Path = listPages.get(1);
            String page3Path = listPages.get(2);

            int comparison1Result = Strings.getSimilarityLevel(page1Path, page2Path);
            int comparison2Result = Strings.getSimilarityLevel(page2Path, page3Path);

            // If <3 then the cover is not at the first page
            if (comparison1Result < 3 && comparison2Result >= 3)
                return getComicPagePath(1);
        }

        return getComicPagePath(0);
    }

    public String getOriginalFileFolder()
    {
        String folderName = "";

        if (!Strings.isNullOrEmpty(filePath) && filePath.contains(File.separator))
        {
            String[] splitPath = filePath.split(File.separator);

            // "/a/b/c.cbz" splits into "", "a", "b", "c.cbz" and gives "b". With two segments or
            // fewer, the last one is returned.
            folderName = splitPath.length > 2 ? splitPath[splitPath.length - 2] : splitPath[splitPath.length - 1];
        }

        return folderName;
    }

    public static Comic clone(Comic comic)
    {
        if (comic == null)
            return null;

        Comic clone = new Comic();
        clone.name = comic.name;
        clone.filePath = comic.filePath;
        clone.baseFilesFolderPath = comic.baseFilesFolderPath;
        clone.coverPath = comic.coverPath;
        // The page list is shared, not copied, so page changes on the clone show on the source. sc
        // is not copied and starts at 0.
        clone.listPages = comic.listPages;
        clone.pagesCount = comic.pagesCount;
        clone.isAFavoriteOne = comic.isAFavoriteOne;
        clone.creationDateTS = comic.creationDateTS;
        clone.currentPageIndex = comic.currentPageIndex;
        clone.lastAccessDate = comic.lastAccessDate;
        clone.readCount = comic.readCount;
        clone.isLoaded = comic.isLoaded;
        clone.isImported = comic.isImported;


        return clone;
    }

    public boolean isReadingInProgress()
    {
        boolean isInProgess = false;

        // A comic is in "Reading in progress" if its progression is between 0% and 95%
        if (listPages.size() > 1 && currentPageIndex > 0)
        {
            int readingProgress = getReadingProgress();
            if (readingProgress > 0 && readingProgress < 95)
                isInProgess = true;
        }

        return isInProgess;
    }

    public int getRealPagesCount()
    {
        return pagesCount;
    }

    public void increasePagesCount()
    {
        pagesCount++;
    }


    public boolean isFullyLoaded()
    {
        // True once listPages holds at least the expected count. With a count of 0 it is always
        // true.
        return listPages.size() >= pagesCount;
    }

    public int getReadingProgress()
    {
        // Integer percentage, rounded down: index 3 of 8 pages gives 37. An empty page list throws
        // ArithmeticException.
        return (currentPageIndex * 100) / listPages.size();
    }

    public void setPagesCount(int pagesCount)
    {
        this.pagesCount = pagesCount;
    }

    public void markAsRead()
    {
        // Only raises 0 to 1, so higher counts are kept.
        if (readCount == 0)
            readCount = 1;
    }

    public void markAsUnread()
    {
        if (readCount > 0)
            readCount = 0;
    }

    public boolean isPdf()
    {
        // filePath must be non-null here, unlike in isZip and isRar.
        return filePath.toLowerCase(Locale.US).contains(".pdf");
    }

    public boolean isEpub()
    {
        return filePath.toLowerCase(Locale.US).contains(".epub");
    }

}
