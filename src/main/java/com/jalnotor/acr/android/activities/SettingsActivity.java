package com.jalnotor.acr.android.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;

import org.androidannotations.annotations.EActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen (res/xml/preferences.xml), stored in the default shared preferences. Its
 * preferences get this activity as their context, which CachePreference relies on.
 */
@EActivity
public class SettingsActivity extends ACRActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * Deletes the comic at this position among the library's named comics, as CachePreference
     * lists them: its file and pages go, and so does its place in the library and collections.
     */
    public void deleteComicFile(int position)
    {
        List<Comic> listNamedComics = new ArrayList<Comic>();
        for (Comic comic : DataContainer.getInstance().user.listComics)
        {
            if (comic != null && !Strings.isNullOrEmpty(comic.name))
            {
                listNamedComics.add(comic);
            }
        }

        if (position < listNamedComics.size())
        {
            Comic comic = listNamedComics.get(position);

            try
            {
                ComicsManager.deleteComicFromLibrary(comic);
                UIHelper.toast(this, comic.name + getString(R.string.pref_danger_deleted_comic));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
