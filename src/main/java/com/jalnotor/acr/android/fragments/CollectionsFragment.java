/*
 * Shows the user's comic collections in a grid. Through dialogs the user can create, rename, retag
 * and delete them, and the grid can be filtered by a search query. It also proposes new
 * collections named after folders that hold several similarly named comics. The shared state is
 * DataContainer's user.listCollections, which the adapter is built over. Each change edits that
 * list or one of its items, refreshes the adapter, sends the change to ParseHelper and asks the
 * parent activity to save the library in the background. Create versus edit is carried from
 * editCollection or addCollection to validateAddCollection by isInEditMode and editedCollection.
 */
package com.jalnotor.acr.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.CollectionDetailsActivity_;
import com.jalnotor.acr.android.adapters.CollectionAdapter;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.interfaces.IOverflowMenuOpened;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.QuickReturnGridView;
import com.jalnotor.acr.android.ui.RoundButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EFragment(R.layout.fragment_collections)
public class CollectionsFragment extends DrawerFragment implements IOverflowMenuOpened, AbsListView.OnScrollListener {

    /**
     * Static, so it keeps its value when the fragment is recreated. The automatic suggestion
     * search in afterViews therefore runs at most once per process.
     */
    private static boolean hasNotSearchedForSuggestions = true;

    @ViewById
    QuickReturnGridView collectionsGridview;

    @ViewById
    TextView collectionsEmptyLabel;

    @ViewById
    TextView validateCollectionButton;

    @ViewById
    RoundButton addCollectionButton;

    @ViewById
    View collectionsSuggestionsLayout;

    private CollectionAdapter collectionsAdapter;

    @AnimationRes(R.anim.show_fab)
    Animation showFabAnimation;

    /**
     * First visible grid position from the previous onScroll call. Comparing it with the new one
     * tells the scroll direction.
     */
    private int mLastFirstVisibleItem;
    /**
     * Decides in validateAddCollection whether the dialog result creates a collection or updates
     * editedCollection. Cancelling a dialog does not reset it, which is why addCollection clears
     * it first.
     */
    private boolean isInEditMode = false;
    private ComicsCollection editedCollection;
    private View headerCollectionsSuggestions;
    /**
     * Collections matching the current query. afterViews calls reinitSearch to give it an empty
     * list, so deleteCollection can remove from it before any search has run.
     */
    private List<ComicsCollection> listSearchedCollections;
    /**
     * Maps a suggested collection name, which is a folder name, to the name of one comic found in
     * that folder. A background thread fills it. The suggestion dialog shows its keys and uses
     * each value to put that comic into the new collection.
     */
    private Map<String, String> listSuggestedCollectionNames = new HashMap<>();

    @AfterViews
    public void afterViews() {
        // On the first call this creates the adapter over the user's collection list and attaches
        // it to the grid. It must run before the grid listeners below are useful.
        updateAdapter();
        collectionsGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCollection(position);
            }
        });

        // Gives listSearchedCollections a list before any search or delete touches it.
        reinitSearch();

        collectionsGridview.setOnScrollListener(this);

        addCollectionButton.startAnimation(showFabAnimation);

        // searchingForSuggestions is @Background, so this returns at once. Passing false
        // suppresses the "no suggestion" toast for this automatic run.
        if(hasNotSearchedForSuggestions && DataContainer.getInstance().user.canSuggestCollections) {
            searchingForSuggestions(false);
            hasNotSearchedForSuggestions = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // DrawerFragment.onResume may already have refreshed the grid after a comic was read. This
        // refreshes the grid and the empty label on every resume anyway.
        updateAdapter();
    }

    /**
     * The chosen collection is handed to the details screen through
     * DataContainer.selectedCollection, not through the intent. The intent carries only a boolean
     * extra.
     */
    protected void selectCollection(int position) {
        DataContainer.getInstance().selectedCollection = collectionsAdapter.getItem(position);

        Intent intent = new Intent(getActivity(), CollectionDetailsActivity_.class);
        intent.putExtra("INTENT_CLEAR_COLLECTION", true);
        getActivity().startActivity(intent);
    }

    @Override
    public void updateAdapter() {
        if(collectionsAdapter == null) {
            collectionsAdapter = new CollectionAdapter(getActivity(), DataContainer.getInstance().user.listCollections, this);
            collectionsGridview.setAdapter(collectionsAdapter);
        }

        collectionsAdapter.notifyDataSetChanged();

        if (collectionsAdapter.getCount() == 0) {
            collectionsEmptyLabel.setVisibility(View.VISIBLE);
        } else {
            collectionsEmptyLabel.setVisibility(View.GONE);
        }
    }

    @Click(R.id.addCollectionButton)
    void addCollection() {
        // Cancelling an edit dialog leaves isInEditMode true. Clearing it here keeps the add
        // button from reopening the dialog in edit mode.
        isInEditMode = false;
        displayCollectionInfoDialog("", "");
    }

    /**
     * Called only from the dialog's validate button, with a non-empty name. In create mode the
     * parent activity builds the collection, and the empty label is hidden because at least one
     * collection now exists. In edit mode the existing object is changed in place. Both paths save
     * the library, refresh the grid and leave create mode as the default.
     */
    void validateAddCollection(String collectionName, String tags) {
        if(!isInEditMode) {
            getParentActivity().createNewCollection(collectionName, tags);

            collectionsEmptyLabel.setVisibility(View.GONE);
        } else {
            // Must be read before the next line overwrites it. ParseHelper receives the old name
            // together with the updated object.
            String oldName = editedCollection.name;
            editedCollection.name = collectionName;
            editedCollection.tags = tags;
            // The edit time is recorded as epoch milliseconds.
            editedCollection.lastUpdate = System.currentTimeMillis();
            UIHelper.toast(getActivity(), String.format(getActivity().getString(R.string.collection_edit_success), collectionName));
            ParseHelper.updateParseCollection(oldName, editedCollection);
        }

        getParentActivity().saveLibraryInBackground();
        collectionsAdapter.notifyDataSetChanged();

        isInEditMode = false;
    }

    @Override
    public void onMenuOpen(View v, final int position, Comic selectedComic) {
        try {
            // Check if AppCompat exists on device
            Class.forName("android.support.v7.view.menu.MenuBuilder");

            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.inflate(R.menu.popup_collection);
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The collection is looked up by position when the item is clicked, not when
                    // the menu opens.
                    final ComicsCollection collectionToEdit = collectionsAdapter.getItem(position);
                    int i = menuItem.getItemId();
                    if (i == R.id.action_edit_collection) {
                        editCollection(collectionToEdit);
                    } else if (i == R.id.action_delete) {
                        askToDeleteCollection(collectionToEdit);
                    }
                    return false;
                }
            });
        } catch (ClassNotFoundException | Error e) {
            // No AppCompat
            openAlternativeMenu(position, selectedComic);
        }
    }

    /**
     * Shows nothing when selectedComic is null. The "which" values 0 and 1 follow the order of the
     * actions array, so edit comes first and delete second.
     */
    public void openAlternativeMenu(final int position, Comic selectedComic) {
        if(selectedComic != null) {
            final String[] actions = {getString(R.string.edit), getString(R.string.delete)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(selectedComic.name)
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final ComicsCollection collectionToEdit = collectionsAdapter.getItem(position);
                            if(which == 0) {
                                editCollection(collectionToEdit);
                            } else if(which == 1) {
                                askToDeleteCollection(collectionToEdit);
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * The edit state is set before the dialog opens. That way the dialog uses the edit labels, and
     * validateAddCollection updates this object.
     */
    protected void editCollection(ComicsCollection collectionToEdit) {
        editedCollection = collectionToEdit;
        isInEditMode = true;
        displayCollectionInfoDialog(collectionToEdit.name, collectionToEdit.tags);
    }

    /**
     * The validate control is a view inside the custom layout, not a dialog button. The dialog
     * therefore only closes on validate when the name is non-empty; an empty name leaves it open.
     * In edit mode the title shows the current name, and in create mode the layout's own title is
     * kept.
     */
    private void displayCollectionInfoDialog(String name, String tags) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_collection, null);

        ((EditText)dialogView.findViewById(R.id.addCollectionName)).setText(name);
        ((EditText)dialogView.findViewById(R.id.addCollectionTags)).setText(tags);

        builder.setView(dialogView).setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.validateCollectionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText)dialogView.findViewById(R.id.addCollectionName)).getText().toString();
                if(!Strings.isNullOrEmpty(name)) {
                    String tags = ((EditText)dialogView.findViewById(R.id.addCollectionTags)).getText().toString();

                    validateAddCollection(name, tags);
                    dialog.dismiss();
                }
            }
        });

        // The button text and title are chosen from isInEditMode, which the caller must set before
        // calling.
        if(isInEditMode) {
            ((TextView)dialogView.findViewById(R.id.validateCollectionButton)).setText(R.string.validate_the_changes);
            ((TextView)dialogView.findViewById(R.id.dialogTitle)).setText(name);
        } else {
            ((TextView)dialogView.findViewById(R.id.validateCollectionButton)).setText(R.string.create_the_collection);
        }

        dialog.show();
    }

    /**
     * Only the positive button deletes. The negative button and cancelling both leave the
     * collection as it is.
     */
    protected void askToDeleteCollection(final ComicsCollection collectionToEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(collectionToEdit.name)
                .setMessage(R.string.delete_collection_hint);
        builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteCollection(collectionToEdit);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The remote record is deleted by name. The collection is then removed from both the full list
     * and the search result list, so a filtered grid does not keep showing it. The library is
     * saved last.
     */
    protected void deleteCollection(ComicsCollection collectionToEdit) {
        UIHelper.toast(getActivity(), String.format(getString(R.string.collection_deleted), collectionToEdit.name));
        ParseHelper.deleteParseCollection(collectionToEdit.name);

        DataContainer.getInstance().user.listCollections.remove(collectionToEdit);
        listSearchedCollections.remove(collectionToEdit);

        collectionsAdapter.notifyDataSetChanged();
        getParentActivity().saveLibraryInBackground();
    }

    @Override
    public void reinitSearch() {
        listSearchedCollections = new ArrayList<>();
    }

    @Override
    public void searchThroughComics(String query) {
        if (query.length() > 1) {
            if (listSearchedCollections == null) {
                listSearchedCollections = new ArrayList<>();
            }

            // Results from the previous query are dropped before refilling.
            listSearchedCollections.clear();

            query = query.toLowerCase(Locale.US);
            for (ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
                if (collection.name.toLowerCase(Locale.US).contains(query) || collection.tags.toLowerCase(Locale.US).contains(query)) {
                    if (!listSearchedCollections.contains(collection)) {
                        listSearchedCollections.add(collection);
                    }
                }
            }

            // The adapter is created here, if missing, over the result list, but it is not
            // attached to the grid.
            if(collectionsAdapter == null) {
                collectionsAdapter = new CollectionAdapter(getActivity(), listSearchedCollections, this);
            }

            collectionsAdapter.filterCollections(listSearchedCollections);
        } else {
            if(collectionsAdapter != null) {
                if (collectionsAdapter.getCount() != DataContainer.getInstance().user.listCollections.size()) {
                    collectionsAdapter.filterCollections(DataContainer.getInstance().user.listCollections);
                }
            }
        }
    }

    @Background
    public void searchingForSuggestions(boolean shouldNotify) {
        Log.d("ACR", "Searching for suggestions");

        List<String> listCollectionsNames = new ArrayList<>();
        for(ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
            listCollectionsNames.add(collection.name);
        }

        String lastBasePath = null;
        int commonBasePathCount = 0;
        List<Comic> listComics = new ArrayList<>(DataContainer.getInstance().user.listComics);
        Collections.sort(listComics, Comic.FolderComparator);

        for (Comic comic : listComics) {
            // Only comics whose file path contains a directory separator have a parent folder to
            // suggest.
            if (!Strings.isNullOrEmpty(comic.filePath) && comic.filePath.contains(File.separator)) {
                String parentFolder = comic.getOriginalFileFolder();
                Log.d("ACR", "Comic: " + comic.name + " for folder" + parentFolder);
                // The first comic of a new folder starts a run at 1, and each next comic in that
                // folder adds 1. A folder that already names a collection always takes the else
                // branch, so its run stays at 1 and never reaches 3.
                if (parentFolder.equals(lastBasePath) && !(listCollectionsNames.contains(parentFolder))) {
                    commonBasePathCount += 1;

                    // The test runs exactly once per run, on its third comic. So a folder with ten
                    // comics is judged only by its third comic's name.
                    if (commonBasePathCount == 3) {
                        int similarityLevel = Strings.getSimilarityLevel(parentFolder, comic.name);
                        Log.d("ACR", "Similarity level: " + similarityLevel + " for comic name " + comic.name);
                        // The folder is accepted when its similarity to the comic name is at most
                        // 5 below the name's length. For example, a name of length 13 needs a
                        // similarity level of at least 8.
                        if(similarityLevel >= comic.name.length() - 5) {
                            listSuggestedCollectionNames.put(parentFolder, comic.name);
                        }
                    }
                } else {
                    lastBasePath = parentFolder;
                    commonBasePathCount = 1; // Reset the common level
                }
            }
        }

        // With at least one suggestion, the banner is shown. Otherwise the user is told there are
        // none, but only when the caller asked for feedback.
        if(!listSuggestedCollectionNames.isEmpty()) {
            displaySuggestionsButton();
        } else if (shouldNotify) {
            toastInUiThread(getString(R.string.collections_no_suggestion));
        }
    }

    @UiThread
    protected void displaySuggestionsButton() {
        collectionsSuggestionsLayout.setVisibility(View.VISIBLE);
    }

    @Click(R.id.cancelSuggestionsButton)
    void onCancelSuggestionsClick() {
        collectionsSuggestionsLayout.setVisibility(View.GONE);
    }

    @Click(R.id.viewSuggestionsButton)
    void onViewSuggestions() {
        collectionsSuggestionsLayout.setVisibility(View.GONE);

        final List<String> selectedCollections = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] suggestions = listSuggestedCollectionNames.keySet().toArray(new String[listSuggestedCollectionNames.size()]);

        builder.setTitle(R.string.collection_suggestions)
                .setMultiChoiceItems(suggestions, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        String selection = suggestions[which];
                        if(isChecked) {
                            selectedCollections.add(selection);
                        } else if(selectedCollections.contains(selection)) {
                            selectedCollections.remove(selection);
                        }
                    }
                })
               .setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       createSuggestedCollections(selectedCollections, listSuggestedCollectionNames);
                   }
               });
        builder.create().show();

        // Set as soon as the dialog is shown, whether or not the user confirms. afterViews then
        // stops starting automatic searches for this user.
        DataContainer.getInstance().user.canSuggestCollections = false;
    }

    /**
     * The raw Map parameter hides the field of the same name. Each selected folder name becomes
     * both the name and the tags of a new collection. The comic recorded for that folder is looked
     * up in the library by name and added only if it is found. The library is saved once, after
     * the loop, and an empty selection does nothing.
     */
    private void createSuggestedCollections(List<String> selectedCollections, Map listSuggestedCollectionNames) {
        if(!selectedCollections.isEmpty()) {
            for(String collectionName : selectedCollections) {
                ComicsCollection newCollection = getParentActivity().createNewCollection(collectionName, collectionName);

                // The map value is the comic name that the suggestion search stored.
                String associatedComicName = listSuggestedCollectionNames.get(collectionName).toString();
                Comic associatedComic = ComicsManager.getComicFromLibraryFromName(associatedComicName);

                if(associatedComic != null) {
                    newCollection.addComicToCollection(associatedComic);
                }
            }

            this.getParentActivity().saveLibraryInBackground();

            collectionsEmptyLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(addCollectionButton != null) {
            if (mLastFirstVisibleItem < firstVisibleItem) {
                if(!addCollectionButton.isHidden()) {
                    addCollectionButton.hide();
                }
            }
            if (mLastFirstVisibleItem > firstVisibleItem) {
                if(addCollectionButton.isHidden()) {
                    addCollectionButton.show();
                }
            }
        }

        mLastFirstVisibleItem = firstVisibleItem;
    }
}
