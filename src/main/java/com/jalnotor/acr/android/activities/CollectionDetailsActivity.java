package com.jalnotor.acr.android.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.adapters.ComicAdapter;
import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper;
import com.jalnotor.acr.android.comics.Chronicler;
import com.jalnotor.acr.android.interfaces.IOverflowMenuOpened;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.RandomExtension;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.HeaderGridView;
import com.jalnotor.acr.android.ui.TopCropImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Shows one collection as a grid under a scrolling header with its cover, name and read counts.
 * The action bar and status bar fade in as the grid scrolls. It also handles search, per-comic
 * menus and suggested additions.
 */
@EActivity(R.layout.activity_collection_details)
public class CollectionDetailsActivity extends ACRActivity implements IOverflowMenuOpened, ComicAdapter.IClickListener {


	public static final String INTENT_CLEAR_COLLECTION = "INTENT_CLEAR_COLLECTION";

	private ComicsCollection selectedCollection;

	@ViewById
	HeaderGridView comicsGridview;

	TopCropImageView collectionCover;

	private ComicAdapter comicsAdapter;

	private Drawable actionBarBackgroundDrawable;

	private TextView collectionNameLabel;
	private TextView collectionIssuesLabel;

	/**
	 * Static, so the list outlives this activity and is shared by every instance. It is emptied
	 * only through INTENT_CLEAR_COLLECTION, and loadComics rebuilds it only when it is empty.
	 * Opening another collection without that extra reuses the old contents.
	 */
	private static List<Comic> listCollectionComics = new ArrayList<>();
	private Set<String> listSuggestions;
	LinearLayout collectionSuggestionsLayout;

	private List<Comic> listSearchedResults = new ArrayList<>();
	private SearchView searchView;
	private MenuItem searchItem;

	TextView collectionComicsEmptyLabel;

	private boolean isHeaderCoverAddedToParent = false;
	private boolean isHeaderCoverLoaded = false;

	@Bean
	MetadataHelper metadataHelper;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		super.onCreate(savedInstanceState);
		// The extra is removed after clearing so this intent empties the shared list only once.
		if(getIntent().hasExtra(INTENT_CLEAR_COLLECTION)) {
			listCollectionComics.clear();
			getIntent().removeExtra(INTENT_CLEAR_COLLECTION);
		}

	}

	@AfterViews
	void afterViews() {
		// Without a selected collection nothing can be shown. finish() does not stop this method,
		// so the work stays in the else branch.
		if (DataContainer.getInstance().selectedCollection == null) {
			finish();
		} else {
			setActionBarTitle("");
			selectedCollection = DataContainer.getInstance().selectedCollection;

			// We inflate our header which scroll along our list
			View header = View.inflate(this, R.layout.header_collection_details, null);
			this.collectionComicsEmptyLabel =  (TextView) header.findViewById(R.id.collectionComicsEmptyLabel);
			this.collectionNameLabel = (TextView) header.findViewById(R.id.collectionName);
			this.collectionIssuesLabel = (TextView) header.findViewById(R.id.collectionIssues);
			this.collectionSuggestionsLayout = (LinearLayout) header.findViewById(R.id.collectionSuggestionsLayout);
			collectionNameLabel.setTypeface(FontManager.RobotoLight);
			this.collectionCover = ((TopCropImageView)header.findViewById(R.id.collectionCover));

			// The header scrolls with the grid and is not selectable.
			comicsGridview.addHeaderView(header, null, false);

			loadComics();

			if (selectedCollection.canSuggestComics) {
				initSearchForSuggestions(false, false);
			}

			this.actionBarBackgroundDrawable = initCustomTransparentActionBar(this.actionBarBackgroundDrawable);

			bindEvents();

			// If the reveal mode is implemented (Android 5 only)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// We add a listener to detect when the layout is ready
				collectionCover.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					/**
					 * Called when the layout bounds of a view changes due to layout
					 * processing.
					 *
					 * @param v        The view whose state has changed.
					 * @param left     The new value of the view's left property.
					 * @param top      The new value of the view's top property.
					 * @param right    The new value of the view's right property.
					 * @param bottom   The new value of the view's bottom property.
					 * @param oldLeft  The previous value of the view's left property.
					 * @param oldTop   The previous value of the view's top property.
					 * @param oldRight The previous value of the view's right property.
					 * @param oldBottom The previous value of the view's bottom property.
					 */
					@Override
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						v.removeOnLayoutChangeListener(this);
						isHeaderCoverAddedToParent = true;

						// The reveal needs both the first layout and the cover load. Whichever of
						// the two happens second triggers it. The listener is removed on its first
						// call, so this path reveals at most once.
						if (isHeaderCoverLoaded) {
							revealWithCircularViewFromMiddle(collectionCover);
						}
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If there is no collection selected
		if (DataContainer.getInstance().selectedCollection == null) {
			// We go back to the previous screen
			finish();
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_collection_details, menu);
		// searchItem must be set before initSearchView, which reads its action view.
		searchItem = menu.findItem(R.id.action_search);
		initSearchView();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_edit) {
			editCollection();
		} else if (id == R.id.action_suggest) {
			initSearchForSuggestions(true, true);
		} else if (id == R.id.action_add_multiple) {
			addMultipleComics();
		} else if (id == R.id.action_mark_as_read) {
			markAllAsRead();
		} else if (id == R.id.action_mark_as_unread) {
			markAllAsUnread();
		}

		return super.onOptionsItemSelected(item);
	}

	private void bindEvents() {

		// bind handler for scroll state change on gridview
		comicsGridview.setOnScrollListener(new AbsListView.OnScrollListener() {

			// do nothing here
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				onScrollChanged(absListView, comicsGridview.getGridScrollY());
			}
		});
	}

	private void loadComics() {
		// Built only on the first load. Comics are matched by name against the whole library and
		// sorted by Comic's natural order.
		if (listCollectionComics.isEmpty()) {
			for (Comic comic : DataContainer.getInstance().user.listComics) {
				if (selectedCollection.getListComicsName().contains(comic.name)) {
					listCollectionComics.add(comic);
				}
			}
			Collections.sort(listCollectionComics);
		}
		updateAdapter();
	}

	/**
	 * Runs on the UI thread because background methods such as markAllAsRead and
	 * addSelectedComicsToCollection call it.
	 */
	@UiThread
	public void updateAdapter() {
		// If there is no list for our comics yet
		if (comicsAdapter == null) {
			// We create it
			this.comicsAdapter = new ComicAdapter(this, listCollectionComics);
			this.comicsAdapter.setListener(this);
			this.comicsAdapter.setClickListener(this);
			comicsGridview.setAdapter(this.comicsAdapter);
		} else { // Else
			// We reset our cards
			this.comicsAdapter.notifyDataSetChanged();
		}

		if(this.comicsAdapter.getCount() == 0) {
			this.collectionComicsEmptyLabel.setVisibility(View.VISIBLE);
		} else {
			this.collectionComicsEmptyLabel.setVisibility(View.GONE);
		}

		if (collectionCover != null) {
			displayCollectionHeader();
		}

		updateCollectionLabels();
	}

	private void displayCollectionHeader() {
		// If the cover of the collection isnt null
		if (!Strings.isNullOrEmpty(selectedCollection.cover)) {
			// We set it
			collectionCover.loadImage(selectedCollection.cover);
		} else { // Else
			// We retrieve a possible cover path from one of our elements
			List<String> listAvailableCovers = new ArrayList<>();
			for (Comic comic : listCollectionComics) {
				// If there are images availables
				if (!comic.listPages.isEmpty()) {
					// We get the page
					String coverPath = comic.coverPath;

					if (!Strings.isNullOrEmpty(coverPath)) {
						listAvailableCovers.add(coverPath);
					}
				}
			}

			// If there are no available covers
			if (listAvailableCovers.isEmpty()) {
				return;
			}

			// We retrieve a random one
			String randomCoverPath = RandomExtension.getRandomElementOfList(listAvailableCovers);
			// Falls back to the first candidate if the random pick comes back empty.
			if (Strings.isNullOrEmpty(randomCoverPath)) {
				// We try the first elem
				randomCoverPath = listAvailableCovers.get(0);
			}

			collectionCover.loadImage(randomCoverPath);
		}

		// If the reveal mode is implemented (Android 5 only)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Set once loadImage has been called, not when the image has finished loading. When no
			// cover is found the early return skips this, and the cover is never revealed.
			isHeaderCoverLoaded = true;

			// If the listener has informed of the layout ends
			if (isHeaderCoverAddedToParent) {
				// We reveal our view with a nice effect!
				revealWithCircularViewFromMiddle(collectionCover);
			}
		}
	}

	/**
	 * The unread count starts from every name in the collection and subtracts comics with
	 * readCount > 0. Names not found in the library count as unread. For example, 10 names with 3
	 * read shows 10 and 7.
	 */
	private void updateCollectionLabels() {
		collectionNameLabel.setText(selectedCollection.name);

		// We compute the "unread" number of comics
		int issues = selectedCollection.getListComicsName().size();
		for (String comicName : selectedCollection.getListComicsName()) {
			Comic comic = DataContainer.getInstance().getComicByName(comicName);
			if (comic != null && comic.readCount > 0) {
				issues--;
			}
		}

		collectionIssuesLabel.setText(
				getString(R.string.collection_details_issues,
				selectedCollection.getListComicsName().size(), issues)
		);
	}

	@SuppressLint("NewApi")
	@Override
	public void onComicClick(View view, Comic selectedComic) {
		// We open the comic in a viewer
		super.selectComic(selectedComic, view);

		// Any open search is closed once the comic has been opened.
		closeSearchView();
	}

	//region Collection
	private void editCollection() {
		// We create the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// We give it our "add collection layout"
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_collection, null);
		final AlertDialog dialog;

		// We set the name and the tags
		((EditText) dialogView.findViewById(R.id.addCollectionName)).setText(selectedCollection.name);
		((EditText) dialogView.findViewById(R.id.addCollectionTags)).setText(selectedCollection.tags);

		// We set the proper title (and modify it)
		((TextView) dialogView.findViewById(R.id.dialogTitle)).setText(selectedCollection.name);

		// We set our custom view
		builder
				.setView(dialogView)
				.setCancelable(true);

		// We create the dialog
		dialog = builder.create();

		// We set a click action on the "edit the collection" button
		dialogView.findViewById(R.id.validateCollectionButton).setOnClickListener(new View.OnClickListener() {
			/**
			 * Called when a view has been clicked.
			 *
			 * @param v The view that was clicked.
			 */
			@Override
			public void onClick(View v) {
				// An empty name leaves the dialog open and changes nothing.
				String name = ((EditText) dialogView.findViewById(R.id.addCollectionName)).getText().toString();

				// If the name isnt empty
				if (!Strings.isNullOrEmpty(name)) {
					// We retrieve the tags
					String tags = ((EditText) dialogView.findViewById(R.id.addCollectionTags)).getText().toString();

					// Validation of changes
					validateEditCollection(name, tags);
					// We remove our dialog
					dialog.dismiss();
				}
			}
		});

		// We change the "create" to "validate the changes"
		((TextView) dialogView.findViewById(R.id.validateCollectionButton)).setText(R.string.validate_the_changes);

		// We show the dialog
		dialog.show();
	}

	protected void validateEditCollection(String collectionName, String tags) {
		// We update the name and the tags of the collection
		selectedCollection.name = collectionName;
		selectedCollection.tags = tags;

		// We save
		saveLibraryInBackground();

		// We update our labels
		updateCollectionLabels();
	}
	//endregion

	//region Search
	private void initSearchView() {
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// We search through our comics
				searchThroughComics(query);
				// Returning false keeps the SearchView's default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// We search through our comics
				searchThroughComics(newText);
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the search view starts with no previous results.
				listSearchedResults.clear();
			}
		});
	}

	private void searchThroughComics(String query) {
		// If there are enough characters to search
		if (query.length() > 1) {
			// We clear our results
			listSearchedResults.clear();

			listSearchedResults = Chronicler.searchComics(this, query, getListCollectionComics());
			// We update our adapter
			comicsAdapter.filterListComics(listSearchedResults);
		} else if (comicsAdapter.getCount() != getListCollectionComics().size()) { // Else
			// We make sure that there is all the comics within it
			comicsAdapter.filterListComics(getListCollectionComics());
		}
	}
	//endregion

	//region Overflow menu
	@Override
	public void onMenuOpen(View v, int position, final Comic selectedComic) {
		// Probes for the support MenuBuilder class. If it is missing, or any Error is thrown while
		// building the popup, the dialog menu in openAlternativeMenu is used instead.
		try {
			Class.forName("android.support.v7.view.menu.MenuBuilder");

			PopupMenu popupMenu = new PopupMenu(this, v);
			popupMenu.inflate(R.menu.popup_collection_details);

			// Only one of the two read-state items stays in the popup, chosen from the current
			// readCount.
			if(selectedComic.readCount == 0) {
				popupMenu.getMenu().removeItem(R.id.action_mark_as_unread);
			} else {
				popupMenu.getMenu().removeItem(R.id.action_mark_as_read);
			}

			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int id = item.getItemId();

					if (id == R.id.action_cover) {
						useAsCollectionCover(selectedComic);
					} else if (id == R.id.action_remove) {
						removeFromCollection(selectedComic);
					} else if (id == R.id.action_mark_as_unread) {
						selectedComic.markAsUnread();
						saveAndUpdateAdapter();
					} else if (id == R.id.action_mark_as_read) {
						selectedComic.markAsRead();
						saveAndUpdateAdapter();
					} else if (id == R.id.action_edit) {
						editComic(selectedComic);
					} else {
						// Returning false leaves unhandled items to other handlers.
						return false;
					}

					return true;
				}
			});
		} catch (ClassNotFoundException | java.lang.Error error) {
			openAlternativeMenu(position, selectedComic);
		}
	}

	protected void saveAndUpdateAdapter() {
		saveLibraryInBackground();
		updateAdapter();
	}

	public void openAlternativeMenu(int position, final Comic selectedComic) {
		// We create a menu
		String[] options = {getString(R.string.user_cover_collection), getString(R.string.remove_from_collection), getString(R.string.edit)};

		// We create our dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle(selectedComic.name)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indices follow the order of the options array, so the two must change
						// together. This menu has no read/unread entries.
						if (which == 0) {
							useAsCollectionCover(selectedComic);
						} else if (which == 1) {
							removeFromCollection(selectedComic);
						} else if (which == 2) {
							editComic(selectedComic);
						}
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onFavoriteOpen(View v, int position, Comic selectedComic) {
		// Change comic favorite state
		super.changeComicFavoriteState(selectedComic, !selectedComic.isAFavoriteOne);

		if (selectedComic.isAFavoriteOne) {
			((ImageView) v).setImageResource(R.drawable.favorites_bubble);
		} else {
			((ImageView) v).setImageResource(R.drawable.not_favorite_bubble);
		}
	}

	/**
	 * Runs in the background. Every comic found by name goes to readCount 0. Names not found in
	 * the library are skipped.
	 */
	@Background
	protected void markAllAsUnread() {
		// For each comic of the collection
		for(String comicName : selectedCollection.getListComicsName()) {
			Comic comic = DataContainer.getInstance().getComicByName(comicName);
			if(comic != null) {
				comic.readCount = 0;
			}
		}

		saveAndUpdateAdapter();
	}

	@Background
	protected void markAllAsRead() {
		// For each comic of the collection
		for(String comicName : selectedCollection.getListComicsName()) {
			Comic comic = DataContainer.getInstance().getComicByName(comicName);
			// Only unread comics are set to 1, so existing read counts are kept.
			if(comic != null && comic.readCount == 0) {
				comic.readCount = 1;
			}
		}

		saveAndUpdateAdapter();
	}

	protected void useAsCollectionCover(Comic selectedComic) {
		// If the path isn't null or empty
		if (!Strings.isNullOrEmpty(selectedComic.coverPath)) {
			selectedCollection.setCoverPath(selectedComic.coverPath);
			// We save this change
			saveLibraryInBackground();
			UIHelper.toast(this, getString(R.string.collection_cover_success));
		}
	}

	protected void removeFromCollection(Comic selectedComic) {
		// We remove the comic from the collection
		selectedCollection.removeComic(selectedComic);
		// The comic is removed from the shared list as well as from the collection. Without this
		// it stays in the grid until the list is rebuilt.
		listCollectionComics.remove(selectedComic);
		// We save the change
		saveLibraryInBackground();

		closeSearchView();
		updateAdapter();
	}
	//endregion

	//region Suggestions
	@Background
	protected void initSearchForSuggestions(boolean notifyIfNotInBackground, boolean displayDialog) {
		// If there are comics in the collection
		if(selectedCollection.getListComicsName().size() > 0) {
			// Retrieve the last comic
			Comic lastComic = DataContainer.getInstance().getComicByName(
					selectedCollection.getListComicsName().get(selectedCollection.getListComicsName().size() -1));

			// If the last comic isnt null
			if(lastComic != null) {
				// We find comics similar to the lastest ones
				searchForSuggestionAtIndex(lastComic, 1, new ArrayList<String>(), displayDialog);
			}
		} else {
			// Only a user-triggered request gets a toast. The automatic check on opening stays
			// silent.
			if(notifyIfNotInBackground) {
				// Inform the user
				toastInUiThread(getString(R.string.collection_no_suggestion));
			}
		}
	}

	/**
	 * Walks the library forward from the seed comic, one position per recursive call, starting at
	 * offset 1. The walk continues while each next name stays similar enough to the seed. Each
	 * call also repeats the folder/metadata scan, so names can be added more than once;
	 * displaySuggestions collapses them.
	 */
	@Background
	protected void searchForSuggestionAtIndex(Comic lastComic, int toAdd, ArrayList<String> listResults, boolean displayDialog) {
		// Get the index of the current comic
		int index = DataContainer.getInstance().user.listComics.indexOf(lastComic);

		String lastComicFolder = lastComic.getOriginalFileFolder();
		int similarityToFolderAsFilename = Strings.getSimilarityLevel(lastComicFolder, lastComic.name);

		ComicBookInfo info = metadataHelper.getMetadataForComic(lastComic);

		// The folder/metadata scan runs only when the folder name resembles the file name (level 5
		// or more) or metadata exists for the seed.
		if(similarityToFolderAsFilename >= 5 || info != null) {
			// For each comics
			for (Comic comic : DataContainer.getInstance().user.listComics) {
				if(!selectedCollection.containsComic(comic)) {
					ComicBookInfo comicInfo = metadataHelper.getMetadataForComic(comic);

					if(lastComicFolder.equals(comic.getOriginalFileFolder()) || ComicBookInfo.fromSameSeries(info, comicInfo)) {
						listResults.add(comic.name);
					}
				}
			}

		}

		// If there is an upcoming comic
		if((index + toAdd) < DataContainer.getInstance().user.listComics.size()) {
			Comic nextComic = DataContainer.getInstance().user.listComics.get(index + toAdd);

			int similarityLevel = Strings.getSimilarityLevel(lastComic.name, nextComic.name);

			if(similarityLevel > 3) {
				// The next comic counts as similar when the level is over 3 and also at least half
				// the seed name's length or over 15. For a 20-character name, a level of 10
				// continues the walk and 9 ends it.
				if (similarityLevel >= lastComic.name.length() / 2 || similarityLevel > 15) {
					// If the result of the comic isnt in the list already
					if (!listResults.contains(nextComic.name)) {
						// If the comic isnt already in the collection
						if (!selectedCollection.getListComicsName().contains(nextComic.name)) {
							listResults.add(nextComic.name);
						}
					}

					// Check the next comic
					searchForSuggestionAtIndex(lastComic, toAdd + 1, listResults, displayDialog);
				} else {
					displaySuggestions(listResults, displayDialog);
				}
			} else {
				displaySuggestions(listResults, displayDialog);
			}
		} else { // Else
			displaySuggestions(listResults, displayDialog);
		}
	}

	@UiThread
	protected void displaySuggestions(ArrayList<String> listResults, boolean displayDialog) {
		// If there are any similar comics
		if(listResults.size() > 0) {
			// We keep the list of suggestions
			listSuggestions = new LinkedHashSet<>(listResults);

			if (displayDialog) {
				// We make the user able to add directly all the similar comics
				collectionSuggestionsClick(null);
			} else {
				collectionSuggestionsLayout.setVisibility(View.VISIBLE);
			}
		} else if(!selectedCollection.canSuggestComics) {
			// Inform the user
			toastInUiThread(getString(R.string.collection_no_suggestion));
		}
	}

	/**
	 * Called when the suggestions button is clicked.
	 *
	 * @param v The view that was clicked.
	 */
	public void collectionSuggestionsClick(View v) {
		// With nothing to suggest, the banner is hidden and no dialog opens.
		if(listSuggestions == null || listSuggestions.isEmpty()) {
			collectionSuggestionsLayout.setVisibility(View.GONE);
		} else {
			// We list the selected items
			final List<Integer> selectedItems = new ArrayList<>();

			// Then we create the dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// We create the dialog
			builder.setTitle(R.string.collection_suggestions).setMultiChoiceItems(listSuggestions.toArray(new String[listSuggestions.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i, boolean selected) {
					// Each selected dialog position is recorded, and unticking removes it. Casting
					// the index to Integer removes it by value, not by list index.
					if (selected) {
						// We add the item to the selected
						selectedItems.add(i);
					} else if (selectedItems.contains(i)) {
						// Else, we remove it
						selectedItems.remove((Integer) i);
					}
				}
			}).setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					addSelectedSuggestionsToCollection(selectedItems);
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	protected void addSelectedSuggestionsToCollection(List<Integer> selectedItems) {

		// For each selected item
		for(int i=0; i<selectedItems.size(); i++) {
			// Retrieve a comic name
			String comicName = listSuggestions.toArray()[selectedItems.get(i)].toString();
			// Retrieve the comic
			Comic comic = DataContainer.getInstance().getComicByName(comicName);

			selectedCollection.addComicToCollection(comic);
			listCollectionComics.add(comic);
		}

		// We hide our suggestion's section
		cancelAddCollectionClick(null);
		// cancelAddCollectionClick also turns off automatic suggestions, so the banner does not
		// return after suggestions are added.
		listSuggestions = null;

		updateAdapter();
	}

	public void cancelAddCollectionClick(View v) {
		// Persisted so the collection stops offering suggestions when it is opened later.
		selectedCollection.canSuggestComics = false;
		// We register this choice
		saveLibraryInBackground();
		collectionSuggestionsLayout.setVisibility(View.GONE);
	}
	//endregion

	private void addMultipleComics() {
		// First we filter comics that aren't already in our collection
		final List<String> listOfAllComics = new ArrayList<>();
		for(Comic comic : DataContainer.getInstance().user.listComics) {
			// If the comic isn't in the collection
			if(!selectedCollection.getListComicsName().contains(comic.name)) {
				listOfAllComics.add(comic.name);
			}
		}

		// If there are no more comics that aren't in the collection
		if(listOfAllComics.size() == 0) {
			UIHelper.toast(this, getString(R.string.collection_multiple_add_no_more));
		} else {

			// Sorting must happen before the dialog is built, because the selected positions index
			// this sorted list.
			Collections.sort(listOfAllComics, Comic.AstonishingNamesComparator);

			// We list the selected items
			final List<Integer> selectedItems = new ArrayList<>();

			// Then we create the dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// We create the dialog
			builder.setTitle(R.string.add_several_comics).setMultiChoiceItems(listOfAllComics.toArray(new String[listOfAllComics.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if(isChecked) {
						// We add the item to the selected
						selectedItems.add(which);
					} else {
						// Else, we remove it
						if(selectedItems.contains(which)) {
							// The cast removes by value. The plain int overload would remove by
							// list index.
							selectedItems.remove((Integer) which);
						}
					}
				}
			}).setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (!selectedItems.isEmpty()) {
						addSelectedComicsToCollection(listOfAllComics, selectedItems);
					}

					dialog.dismiss();
				}
			});

			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	@Background
	protected void addSelectedComicsToCollection(List<String> listOfAllComics, List<Integer> selectedItems) {
		// Already on a background thread, so the library is saved directly at the end instead of
		// through saveLibraryInBackground.
		displayProgressBar(true);

		// For each selected item
		for(int i=0; i<selectedItems.size(); i++) {
			// Retrieve a comic name
			String comicName = listOfAllComics.get(selectedItems.get(i));

			// Retrieve the comic
			Comic comic = DataContainer.getInstance().getComicByName(comicName);

			selectedCollection.addComicToCollection(comic);
			listCollectionComics.add(comic);
		}

		displayProgressBar(false);

		// We inform the user
		String text = selectedItems.size() == 1 ? getString(R.string.collection_multiple_add_one) :
				getString(R.string.collection_multiple_add_multiple, selectedItems.size());
		toastInUiThread(text);

		updateAdapter();

		// Keep the changes
		DataContainer.getInstance().saveComicsLib();
	}


	/**
	 * Collapsing the menu item as well keeps the action bar in step with the closed search view.
	 */
	private void closeSearchView() {
		// If the search view is shown
		if(searchView != null && searchView.isShown()) {
			// Close the search view
			searchView.setIconified(true);
			searchView.onActionViewCollapsed();
			searchView.clearFocus();

			MenuItemCompat.collapseActionView(searchItem);
		}
	}


	private static List<Comic> getListCollectionComics() {
		// IF the list isnt initialized
		if(listCollectionComics == null) {
			// We instanciate it
			listCollectionComics = new ArrayList<>();
		}

		return listCollectionComics;
	}


	private void onScrollChanged(AbsListView absListView, int scrollY) {
		// Compute action bar transparency
		int opacity = (int)(scrollY / 1.5);
		if(opacity > 255) {
			opacity = 255;
		} else if(opacity < 0) {
			opacity = 0;
		}

		// Update drawable
		setActionBarDrawableOpacity(actionBarBackgroundDrawable, opacity);

		// If the action bar is fully opaque and the title isnt displayed
		if(opacity == 255 && Strings.isNullOrEmpty(getSupportActionBar().getTitle().toString())) {
			// We set the title
			setActionBarTitle(selectedCollection.name);
		} else if(opacity < 255 && !Strings.isNullOrEmpty(getSupportActionBar().getTitle().toString())) {
			// We hide it
			setActionBarTitle("");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The status bar uses the same alpha as the action bar, with a tint chosen by app
			// type.
			if (AcrApplication.getAppType(this) == AcrApplication.APP_TYPE.EPUB) {
				changeStatusBarColor(Color.argb(opacity, 56, 142, 60));
			}
			else {
				changeStatusBarColor(Color.argb(opacity, 230, 74, 25));
			}
		}
	}
}
