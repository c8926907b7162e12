/*
 * Holds one comic's descriptive metadata, including a list of person credits and an array of tags,
 * filled either by Gson from JSON or field by field from XML. The query methods scan credits or
 * tags for a substring, and a static helper tells whether two records name the same series.
 */
package com.jalnotor.acr.android.api.ComicBookInfo;

import com.jalnotor.acr.android.tools.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ComicBookInfo
{
    public String series;
    public int issue;
    public int volume;
    public String title;
    public String publicationMonth;
    public String publicationYear;
    public int numberOfIssues;
    public int rating;
    public String country;
    public String language;
    public String publisher;
    public int numberOfVolumes;

    /**
     * Starts as an empty list so callers can add credits through getCredits without creating one
     * first; setCredits can still replace it with null.
     */
    private List<ComicCredit> credits = new ArrayList<>();

    public String[] tags;

    /**
     * Returns false when either record or either series name is null or empty; otherwise series
     * names are compared ignoring case, so "Saga" and "SAGA" match.
     */
    public static boolean fromSameSeries(ComicBookInfo metadata, ComicBookInfo metadata2)
    {
        if(metadata == null || metadata2 == null)
        {
            return false;
        }

        if(Strings.isNullOrEmpty(metadata.series) || Strings.isNullOrEmpty(metadata2.series))
        {
            return false;
        }

        return (metadata.series.equalsIgnoreCase(metadata2.series));
    }

    /**
     * Only the credit name is lowercased, so the query must already be lowercase to match; a null
     * credit list gives false.
     */
    public boolean isQueryInCredits(String query)
    {
        boolean result = false;

        if(credits != null)
        {
            for(ComicCredit credit : getCredits()) // Iterate and get author
            {
                if (credit.person.toLowerCase(Locale.US).contains(query))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same rule as credits: each tag is lowercased but the query is not, and a null or empty array
     * gives false.
     */
    public boolean isQueryInTags(String query)
    {
        boolean result = false;

        if(tags != null && tags.length != 0)
        {
            for(String tag : tags)
            {
                if (tag.toLowerCase(Locale.US).contains(query))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public enum AUTHOR_ROLES
    {
        Writer,
        Artist,
        Letterer,
        Colorer,
        Editor
    }

    public List<ComicCredit> getCredits()
    {
        return credits;
    }

    public void setCredits(List<ComicCredit> credits)
    {
        this.credits = credits;
    }


    public static class ComicCredit
    {
        public String person;
        public AUTHOR_ROLES role;

        public ComicCredit()
        {

        }

        public ComicCredit(String person, AUTHOR_ROLES role)
        {
            this.person = person;
            this.role = role;
        }
    }
}
