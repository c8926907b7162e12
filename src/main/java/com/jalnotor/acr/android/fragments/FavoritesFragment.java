/*
 * Shows the comics marked as favorites in a grid. afterViews copies the favorites from the user's
 * comic list into listAllFavoritedComics, and the adapter is built over that list. Name searches
 * fill listSearchedComics and filter the adapter with it. Un-favoriting a comic removes it from
 * the local list. On resume the adapter is rebuilt if the list/grid preference has changed. The
 * overflow menu offers add to collection, mark read or unread, and edit, with a one-item dialog as
 * a fallback.
 */
package com.jalnotor.acr.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.adapters.ComicAdapter;
import com.jalnotor.acr.android.interfaces.IOverflowMenuOpened;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_favorites)
public class FavoritesFragment extends DrawerFragment implements IOverflowMenuOpened {

    @ViewById
    GridView comicsGridview;

    @ViewById
    TextView favoritesEmptyLabel;

    ComicAdapter comicsAdapter;

    private SharedPreferences userPrefs;
    private List<Comic> listAllFavoritedComics = new ArrayList<>();
    private List<Comic> listSearchedComics = new ArrayList<>();

    @AfterViews
    void afterViews() {
        userPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Without a loaded user, no favorites are collected and no adapter is created.
        if(DataContainer.getInstance().user != null) {
            for (Comic comic : DataContainer.getInstance().user.listComics) {
                if (comic.isAFavoriteOne) {
                    listAllFavoritedComics.add(comic);
                }
            }

            updateAdapter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(comicsAdapter != null) {
            // The preference defaults to false. When it no longer matches the adapter's mode, a
            // new adapter is built, because notifying the old one would keep its layout.
            boolean listingView = userPrefs.getBoolean("pref_organization_listing", false);
            if(listingView != comicsAdapter.isListingView()) {
                comicsAdapter = new ComicAdapter(getActivity(), listAllFavoritedComics);
                comicsAdapter.setListener(this);
                comicsGridview.setAdapter(comicsAdapter);
            }
        }
    }

    @Override
    public void updateAdapter() {
        // The first call creates the adapter and its click listener. Later calls only notify it.
        // The listener asks the adapter for the item at the clicked position.
        if (comicsAdapter == null) {
            comicsAdapter = new ComicAdapter(getActivity(), listAllFavoritedComics);
            comicsAdapter.setListener(this);
            comicsGridview.setAdapter(comicsAdapter);
            comicsGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Comic selectedComic = comicsAdapter.getItem(position);
                    selectComic(selectedComic, view);
                }
            });
        } else {
            comicsAdapter.notifyDataSetChanged();
        }

        if (comicsAdapter.getCount() == 0) {
            favoritesEmptyLabel.setVisibility(View.VISIBLE);
        } else {
            favoritesEmptyLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void reinitSearch() {
        listSearchedComics.clear();
    }

    @Override
    public void searchThroughComics(String query) {
        if (query.length() > 1) {
            if (listSearchedComics == null) {
                listSearchedComics = new ArrayList<>();
            }

            listSearchedComics.clear();

            query = query.toLowerCase(Locale.US);
            for (Comic comic : listAllFavoritedComics) {
                if (comic.name.toLowerCase(Locale.US).contains(query)) {
                    if (!listSearchedComics.contains(comic)) {
                        listSearchedComics.add(comic);
                    }
                }
            }

            if(comicsAdapter != null) {
                comicsAdapter.filterListComics(listSearchedComics);
            }
        } else {
            if(comicsAdapter != null) {
                if (comicsAdapter.getCount() != listAllFavoritedComics.size()) {
                    comicsAdapter.filterListComics(listAllFavoritedComics);
                }
            }
        }
    }

    @Override
    public void onMenuOpen(View v, final int position, final Comic selectedComic) {
        try {
            // Check if AppCompat exists on device
            Class.forName("android.support.v7.view.menu.MenuBuilder");

            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.inflate(R.menu.popup_favorites);

            // Only one read-state item is kept. A comic with readCount 0 offers mark-as-read, and
            // any other count, for example 3, offers mark-as-unread, which sets it back to 0.
            if(selectedComic.readCount == 0) {
                popupMenu.getMenu().removeItem(R.id.action_mark_as_unread);
            } else {
                popupMenu.getMenu().removeItem(R.id.action_mark_as_read);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int i = menuItem.getItemId();
                    if (i == R.id.action_collection) {
                        getParentActivity().addToCollection(selectedComic);
                    } else if (i == R.id.action_mark_as_unread) {
                        reinitComicReadCount(selectedComic);
                    } else if (i == R.id.action_mark_as_read) {
                        markAsRead(selectedComic);
                    } else if (i == R.id.action_edit) {
                        editComic(selectedComic);
                    }
                    return false;
                }
            });
            popupMenu.show();
        } catch (ClassNotFoundException | Error e) {
            // No AppCompat
            openAlternativeMenu(position, selectedComic);
        }
    }

    /**
     * The fallback, used without AppCompat, offers only adding the comic to a collection, at index
     * 0.
     */
    public void openAlternativeMenu(int position, final Comic selectedComic) {
        String[] actions = {getString(R.string.add_to_collection)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(selectedComic.name)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            getParentActivity().addToCollection(selectedComic);
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    public void onFavoriteOpen(View v, int position, Comic selectedComic) {
        super.onFavoriteOpen(v, position, selectedComic);
        listAllFavoritedComics.remove(selectedComic);
        updateAdapter();
    }
}
