/*
 * Runs the end-of-comic screen inside ReaderActivity: it stays hidden until display is called with
 * the finished comic, then fills in the title, favorite state, cover art and header image. Cover
 * colors come from a Palette computed on the loaded bitmap. Suggestions and a Marvel character
 * lookup run on background threads and hand their results through the listSuggestions and
 * marvelCharacter fields to UI-thread methods. Buttons and horizontal swipes call back into
 * ReaderActivity to change favorites, add to a collection, return to reading or reload the reader
 * on a suggested comic.
 */
package com.jalnotor.acr.android.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.ReaderActivity;
import com.jalnotor.acr.android.api.MarvelApiHelper;
import com.jalnotor.acr.android.api.MarvelCharacter;
import com.jalnotor.acr.android.api.parse.ParseHelper;
import com.jalnotor.acr.android.comics.Extremis;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicSuggestion;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.FontManager;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.TaskHelper;
import com.jalnotor.acr.android.ui.RoundButton;
import com.jalnotor.acr.android.ui.SuggestionView;
import com.jalnotor.acr.android.ui.SuggestionView_;
import com.jalnotor.acr.android.ui.TopCropImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_last_page)
public class LastPageFragment extends Fragment {

    @ViewById
    LinearLayout coloredHeader;

    @ViewById
    LinearLayout bioLayout;

    @ViewById
    TopCropImageView lastPageCover;

    @ViewById
    ScrollView lastPageScrollview;

    @ViewById
    TextView coloredHeaderTitle;

    @ViewById
    TextView comicName;

    @ViewById
    TextView learnMoreButton;

    @ViewById
    LinearLayout suggestionsLayout;

    @ViewById
    ImageView comicCover;

    @ViewById
    ImageView addFavoriteImage;

    @ViewById
    RoundButton addFavoriteButton;

    @ViewById
    ImageView bioImage;

    /**
     * Filled by getSuggestions on a background thread and read by displaySuggestions,
     * selectSuggestion and the fling handler; null until the first result arrives.
     */
    private List<ComicSuggestion> listSuggestions;
    private GestureDetectorCompat gestureDetector;

    /**
     * Limits loadComicCover to one request per fragment instance; it is set as soon as the request
     * is queued, whether or not the load succeeds.
     */
    private boolean isCoverLoaded = false;
    /**
     * Makes the read count rise only on the first display call, even when display runs again on
     * the same fragment.
     */
    private boolean hasReadTheComic = false;
    /**
     * Picasso holds its Target weakly, so this field keeps the callback alive until the bitmap
     * arrives.
     */
    private Target comicThumbTarget;
    private Comic selectedComic;
    private MarvelCharacter marvelCharacter;

    @AfterViews
    public void afterViews() {
        // Hidden until display is called with a comic.
        getView().setVisibility(View.GONE);

        gestureDetector = new GestureDetectorCompat(getActivity(), new LastPageGestureListener());

        lastPageScrollview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the scroll view still handle the touch, so scrolling keeps
                // working while the detector watches for flings.
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Click(R.id.addFavoriteButton)
    void addOrRemoveFromFavorites() {
        // Needs display to have set selectedComic first; it passes the opposite of the current
        // favorite flag to the parent activity.
        getParentActivity().changeFavorites(!selectedComic.isAFavoriteOne);
    }

    @Click(R.id.lastPageAddToCollection)
    void addToCollection() {
        getParentActivity().addToCollection(selectedComic);
    }

    @Click(R.id.lastPageShare)
    void shareComic() {
        if (selectedComic != null) {
            String comicName = selectedComic.name;
            // The comic name is formatted into the share_text string resource before it goes to
            // the share task.
            TaskHelper.shareTask(getActivity(), getString(R.string.share), String.format(getString(R.string.share_text), comicName));
        }
    }

    @Click(R.id.lastPageBackToReading)
    void backToReading() {
        // Goes back through the reader's own previous-page action, passing null as the view.
        getParentActivity().previousPageClick(null);
    }

    public void changeFavoritesUI(boolean useRevealEffect) {
        if (selectedComic != null) {
            if (selectedComic.isAFavoriteOne) {
                addFavoriteImage.setImageResource(R.drawable.ic_action_important);
            } else {
                addFavoriteImage.setImageResource(R.drawable.ic_action_not_important);
            }

            // The circular reveal runs only on API 21 and later; older devices get the icon change
            // alone.
            if (useRevealEffect && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getParentActivity().revealWithCircularViewFromMiddle(addFavoriteButton);
            }
        }
    }

    @Background
    public void getSuggestions() {
        // Requests three suggestions on a background thread, then posts displaySuggestions to the
        // UI thread.
        listSuggestions = Extremis.getSuggestedComics(selectedComic, 3);
        Log.d("ACR", "Suggestions: " + listSuggestions.size());
        displaySuggestions();
    }

    @UiThread
    protected void displaySuggestions() {
        // The result can arrive after the fragment is detached, so a null activity skips the
        // update; clearing the layout first keeps a repeated display from adding duplicate views.
        if (listSuggestions != null && getActivity() != null) {
            suggestionsLayout.removeAllViews();
            if (listSuggestions.size() > 0) {

                for (int i = 0; i < listSuggestions.size(); i++) {
                    final int index = i;
                    SuggestionView view = SuggestionView_.build(getActivity());

                    view.setComicSuggestion(listSuggestions.get(i));
                    suggestionsLayout.addView(view);
                    // Each view keeps its index, so a tap comes back to selectSuggestion with the
                    // same position in listSuggestions.
                    view.setClickListener(LastPageFragment.this, index);
                }
            } else {
                // An empty result hides the whole suggestions area instead of leaving an empty
                // row.
                suggestionsLayout.setVisibility(View.GONE);
            }
        }
    }

    public void selectSuggestion(int index) {
        Log.d("ACR", "Suggestion: " + index);
        ((AcrApplication) getActivity().getApplication()).sendEventToAnalytics(R.string.ga_category_reading, R.string.ga_action_click_suggestion);
        // Replacing the shared selected comic before reinitReader makes the reader load the
        // suggested comic.
        DataContainer.getInstance().selectedComic = listSuggestions.get(index).linkedComic;
        getParentActivity().reinitReader();

    }

    public void display(Comic selectedComic, boolean nightMode) {
        if (getView() != null) {
            // Scrolls back to the top, so a later showing starts at the header.
            lastPageScrollview.scrollTo(0, 0);
            this.selectedComic = selectedComic;
            getView().setVisibility(View.VISIBLE);
            changeFavoritesUI(false);

            // The cover is fetched at most once per fragment, and only when a cover path exists.
            if (!isCoverLoaded && !Strings.isNullOrEmpty(selectedComic.coverPath)) {
                loadComicCover(selectedComic);
            }

            comicName.setText(selectedComic.name);
            coloredHeaderTitle.setText(selectedComic.name);
            coloredHeaderTitle.setTypeface(FontManager.RobotoLight);

            // Suggestions and the Marvel lookup finish in the background, so display returns
            // before their results are shown.
            getSuggestions();
            loadHeaderCover();

            selectedComic.isLoaded = true;

            // For example, a comic with readCount 4 becomes 5 on the first display and stays at 5
            // on later ones; the same increase is sent through ParseHelper.
            if (!hasReadTheComic) {

                selectedComic.readCount++;
                hasReadTheComic = true;

                ParseHelper.increaseReadCountForComic(selectedComic);
            }

            // Night mode turns the container black; a false value leaves the background as it is.
            if (nightMode) {
                getView().findViewById(R.id.lastPageContainer).setBackgroundResource(android.R.color.black);
            }

            getParentActivity().changeStatusBarColor(getResources().getColor(R.color.accentColor));

            // The character lookup is skipped for the EPUB app type.
            if (AcrApplication.getAppType(getActivity()) != AcrApplication.APP_TYPE.EPUB) {
                tryToFindMarvelCharacter();
            }
        }
    }

    private void loadComicCover(Comic selectedComic) {
        String coverPath = selectedComic.getCoverPath();
        final int accentColor = getResources().getColor(R.color.accentColor);

        comicThumbTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                // The views are gone once the user has left the end screen.
                if (getView() == null) {
                    return;
                }
                comicCover.setImageBitmap(bitmap);

                if (bitmap != null) {
                    try {
                        Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                if (getView() == null) {
                                    return;
                                }

                                // The dark vibrant swatch colors the header and its title; when
                                // the palette has none, the header keeps its layout colors.
                                Palette.Swatch vibrant = palette.getDarkVibrantSwatch();

                                if (vibrant != null) {
                                    coloredHeader.setBackgroundColor(vibrant.getRgb());
                                    coloredHeaderTitle.setTextColor(vibrant.getTitleTextColor());
                                }


                                // The favorite button takes the vibrant color, with the accent
                                // color as fallback, and only appears once the palette is ready.
                                int fabColor = palette.getVibrantColor(accentColor);
                                addFavoriteButton.setFabColor(fabColor);
                                addFavoriteButton.showWithScale();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        Picasso.with(getActivity()).load(coverPath).into(comicThumbTarget);

        isCoverLoaded = true;
    }

    private void loadHeaderCover() {
        // Uses the shared selected comic rather than the field, preferring its first page and
        // falling back to its cover path when that page path is null or empty.
        String comicPath = DataContainer.getInstance().selectedComic.getComicPagePath(0);
        if (Strings.isNullOrEmpty(comicPath)) {
            comicPath = DataContainer.getInstance().selectedComic.coverPath;
        }
        lastPageCover.loadImage(comicPath);
    }

    @Background
    protected void tryToFindMarvelCharacter() {
        try {
            String characterName = MarvelApiHelper.INSTANCE.SearchMarvelCharacterFromName(getParentActivity(), DataContainer.getInstance().selectedComic.name);
            // The comic's own name is tried first; the collection tags are tried only when it
            // finds no character.
            if (characterName != null) {
                marvelCharacter = MarvelApiHelper.INSTANCE.loadMarvelCharacter(getActivity(), characterName);
                displayBiographies();
            } else {
                Log.d("ACR", "No one found with " + characterName);

                if (DataContainer.getInstance().selectedCollection != null && !Strings.isNullOrEmpty(DataContainer.getInstance().selectedCollection.tags)) {
                    // Tags are split on commas without trimming, so "Hulk, Thor" yields "Hulk" and
                    // " Thor"; the first tag that matches a character wins and stops the loop.
                    String[] tags = DataContainer.getInstance().selectedCollection.tags.split(",");

                    for (String tag : tags) {
                        characterName = MarvelApiHelper.INSTANCE.SearchMarvelCharacterFromName(getParentActivity(), tag);
                        if (characterName != null) {
                            marvelCharacter = MarvelApiHelper.INSTANCE.loadMarvelCharacter(getActivity(), characterName);
                            displayBiographies();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only printed, and the learn-more button is left untouched.
            e.printStackTrace();
        }
    }

    @UiThread
    protected void displayBiographies() {
        if (marvelCharacter != null && getActivity() != null) {
            // The button label uses the character name with its first letter upper-cased.
            learnMoreButton.setText(getString(R.string.learn_more_about, Strings.ucfirst(marvelCharacter.name)));
            learnMoreButton.setVisibility(View.VISIBLE);
        }
    }

    @Click(R.id.lastPageLearnMore)
    void onLearnMoreClick() {
        if (marvelCharacter != null) {
            String characterName = marvelCharacter.name;
            // The name is URL-encoded into a web search query that opens in the browser.
            String url = "https://google.com/search?q=" + Uri.encode(characterName);
            TaskHelper.browserTask(getActivity(), url);
        }
    }

    public void hide() {
        if (getActivity() != null && getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    public ReaderActivity getParentActivity() {
        // Returns null when detached; otherwise the cast assumes the host is a ReaderActivity.
        return getActivity() == null ? null : (ReaderActivity) getActivity();
    }

    class LastPageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector go on to report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            try {
                if (e1 == null || e2 == null) {
                    return false;
                }

                // diffX is start minus end, so it is positive when the finger moves left.
                float diffX = e1.getX() - e2.getX();

                // A swipe needs a horizontal speed above 1000 and vertical drift under 75; a fling
                // at speed 800, or one that drifts 100 vertically, does nothing.
                if (Math.abs(velocityX) <= 1000 || Math.abs(e1.getY() - e2.getY()) >= 75) {
                    // Too slow or not horizontal enough to count as a swipe
                } else {
                    // The swipe must also cover more than 300 horizontally: from x 800 to x 400
                    // (diffX 400) opens the first suggestion if there is one, while from x 100 to
                    // x 500 (diffX -400) goes back to reading.
                    if (Math.abs(diffX) > 300) {
                        if (diffX > 0) {
                            if (!listSuggestions.isEmpty()) {
                                selectSuggestion(0);
                            }
                        } else {
                            backToReading();
                        }
                    }
                }

                // Once both events are present, the fling counts as handled unless an exception
                // occurs, even when it matched no action.
                result = true;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

    }
}
