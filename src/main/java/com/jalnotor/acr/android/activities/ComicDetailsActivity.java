/*
 * Shows and edits the metadata of one library comic, found by the name passed in the intent; the
 * screen closes when the name is missing, empty or unknown. updateUi loads the cover with Picasso
 * into comicThumbTarget and fills the fields from stored metadata, or from the comic's collection
 * when none is stored. The cover result leads to onCoverLoaded, which takes colors from a Palette
 * and then calls displayUi to show the cards. On Lollipop and later, isCoverAddedToParent and
 * isCoverLoaded make a circular reveal start once both the first layout and the cover load have
 * happened. Suggestions asked of cerberusHelper come back over the Otto bus while the screen is
 * resumed, and the suggestions button copies them into the fields. Saving builds a ComicBookInfo
 * from the fields and the author rows, stores it, may upload it, and then closes the screen.
 */
package com.jalnotor.acr.android.activities;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.jalnotor.acr.android.AcrApplication;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.api.ComicBookInfo.ComicBookInfo;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper_;
import com.jalnotor.acr.android.api.cerberus.CerberusHelper;
import com.jalnotor.acr.android.comics.ComicsManager;
import com.jalnotor.acr.android.events.OttoBus;
import com.jalnotor.acr.android.events.SuggestionLoadedEvent;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.models.ComicsCollection;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.Strings;
import com.jalnotor.acr.android.tools.Tuple;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.AuthorView;
import com.jalnotor.acr.android.ui.AuthorView_;
import com.jalnotor.acr.android.ui.ListenableScrollView;
import com.jalnotor.acr.android.ui.RoundButton;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_comic_details)
@OptionsMenu(R.menu.activity_comic_details)
public class ComicDetailsActivity extends ACRActivity implements ListenableScrollView.OnScrollChangedListener, AuthorView.IRemoveClickListener {

    /**
     * Intent extra key for the comic name that afterViews looks up in DataContainer.
     */
    public static final String INTENT_COMIC_NAME = "INTENT_COMIC_NAME";

    @ViewById EditText comicName;
    @ViewById EditText comicSeries;
    @ViewById EditText comicPublisher;
    @ViewById EditText comicTags;
    @ViewById ViewGroup authorsContainer;
    @ViewById ListenableScrollView listenableScrollview;
    @ViewById ImageView comicCover;
    @ViewById CheckBox uploadCheckbox;
    @ViewById RoundButton addFavoriteButton;
    @ViewById ViewGroup comicColoredNameContainer;
    @ViewById ImageView addFavoriteImage;
    @ViewById View useSuggestionsButton;
    @ViewById ViewGroup aboutCard;
    @ViewById ViewGroup publisherCard;
    @ViewById ViewGroup authorsCard;

    @Bean OttoBus bus;
    @Bean CerberusHelper cerberusHelper;

    private Drawable actionBarBackgroundDrawable;
    private Comic selectedComic;
    /**
     * Holds the same AuthorView rows as authorsContainer, in order. saveMetadata builds credits
     * only from this list, so addAuthorView and onRemoveClick change both together.
     */
    private List<AuthorView> listAuthorViews = new ArrayList<>();
    /**
     * Last suggestion received from the bus. It stays null until one arrives, and
     * onUseSuggestionsClick does nothing while it is null.
     */
    private ComicBookInfo suggestion;
    /**
     * Set by the cover's first layout. With isCoverLoaded it decides which of the two events
     * starts the reveal: whichever comes second.
     */
    private boolean isCoverAddedToParent = false;
    private boolean isCoverLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate because window features must be requested before content
        // is set. The overlay lets the scroll content run under the action bar.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content is drawn under a transparent status bar so onScrollChanged can tint the bar
            // as the page scrolls.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        if(!getIntent().hasExtra(INTENT_COMIC_NAME)) {
            // finish() does not return, so the nested else branches are what keep the rest of the
            // setup from running.
            finish();
        } else {
            String comicName = getIntent().getStringExtra(INTENT_COMIC_NAME);

            if (Strings.isNullOrEmpty(comicName)) {
                finish();
            } else {
                Comic comic = DataContainer.getInstance().getComicByName(comicName);

                if(comic == null) {
                    finish();
                    // The toast still appears after finish(), because finish only schedules the
                    // close.
                    UIHelper.toast(this, R.string.cannot_open_comic);
                } else {
                    selectedComic = comic;

                    setActionBarTitle("");
                    // The drawable is kept so onScrollChanged can change its alpha later.
                    actionBarBackgroundDrawable = initCustomTransparentActionBar(actionBarBackgroundDrawable);
                    listenableScrollview.setOnScrollChangedListener(this);
                    updateUi();

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The listener removes itself on the first layout change, so from here the
                        // reveal can start at most once.
                        comicCover.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                v.removeOnLayoutChangeListener(this);
                                isCoverAddedToParent = true;

                                if(isCoverLoaded) {
                                    revealWithCircularViewFromMiddle(comicCover);
                                }
                            }
                        });
                    }

                    //Synchronisation metadonnee
                    if(!(comic.name.length() < 3) && AcrApplication.getAppType(this) == AcrApplication.APP_TYPE.COMIC) {
                        // Suggestions are only requested for names of at least 3 characters in the
                        // COMIC app type. The answer arrives later through
                        // onSuggestionLoadedEvent.
                        cerberusHelper.getSuggestions(comic.name);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onSuggestionLoadedEvent is subscribed only between onResume and onPause, and each
        // registration here is paired with the unregistration in onPause.
        bus.registerToBus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregisterFromBus(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_validate) {
            // saveMetadata closes the activity, and the item is still passed on to super
            // afterwards.
            saveMetadata();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Met à jour les vues
     */
    private void updateUi() {
        // A cover path no longer than Comic.FILE_BASEPATH holds only the prefix and no file, so it
        // counts as no cover. For example, a path equal to the prefix takes the else branch.
        if(!Strings.isNullOrEmpty(selectedComic.getCoverPath()) && selectedComic.getCoverPath().length() > Comic.FILE_BASEPATH.length()) {
            Picasso.with(this).load(selectedComic.getCoverPath()).placeholder(R.drawable.empty_cover).error(R.drawable.empty_cover).into(comicThumbTarget);
        } else {
            Picasso.with(this).load(R.drawable.empty_cover).into(comicThumbTarget);
            // The empty cover is a resource load that still reaches comicThumbTarget, so displayUi
            // can run twice. It only sets visibility and the favorite icon.
            displayUi();
        }

        comicName.setText(selectedComic.name);

        // A null result means no metadata is stored for this comic yet.
        ComicBookInfo metadata = MetadataHelper_.getInstance_(this).getMetadataForComic(selectedComic);

        //La metadonnee n'existe pas, on prend des valeurs de secours
        if(metadata == null) {
            ComicsCollection correspondingCollection = null;
            //Met à jour les infos de la collection
            for(ComicsCollection collection : DataContainer.getInstance().user.listCollections) {
                if(collection.containsComic(selectedComic)){
                    correspondingCollection = collection; break;
                }
            }

            if(correspondingCollection != null) {
                comicSeries.setText(correspondingCollection.name);
                comicTags.setText(correspondingCollection.tags);
            }

            // Returning here skips the metadata fields and the author rows below.
            return;
        }

        comicSeries.setText(metadata.series);
        comicPublisher.setText(metadata.publisher);
        if(metadata.tags != null && metadata.tags.length > 0) {
            // Tags are joined with a trailing comma, so ["a","b"] gives "a,b,". A single empty tag
            // gives "," of length 1, which leaves the field unchanged.
            StringBuilder sb = new StringBuilder();
            for(String tag : metadata.tags) {
                sb.append(tag);
                sb.append(",");
            }
            String tags = sb.toString();
            if(tags.length() > 1) {
                comicTags.setText(tags);
            }
        }

        // Each stored credit becomes one editable AuthorView row.
        for(ComicBookInfo.ComicCredit credit : metadata.getCredits()) {
            addAuthorView(credit.person, credit.role);
        }
    }

    /**
     * The target is held in a field because Picasso keeps only a weak reference to targets, so a
     * local anonymous one could be collected before the load finishes.
     */
    Target comicThumbTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            onCoverLoaded(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Shows the empty cover and the rest of the screen
            onCoverLoaded(null);
        }

        // The placeholder is not shown here: the cover stays blank until the load succeeds or
        // fails.
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * A null bitmap means the load failed. Both branches end in displayUi, either directly or once
     * the palette is ready.
     */
    private void onCoverLoaded(Bitmap bitmap) {
        comicCover.setImageBitmap(bitmap);

        if(bitmap != null) {
            try {
                // The palette is computed in the background and reported to onGenerated. The dark
                // vibrant swatch colors the name bar only when one exists. The button uses the
                // vibrant color, or accentColor when there is none.
                Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        Palette.Swatch swatchDarkVibrant = palette.getDarkVibrantSwatch();

                        if (swatchDarkVibrant != null) {
                            comicColoredNameContainer.setBackgroundColor(swatchDarkVibrant.getRgb());
                            comicName.setTextColor(swatchDarkVibrant.getTitleTextColor());
                        }

                        addFavoriteButton.setFabColor(palette.getVibrantColor(getResources().getColor(R.color.accentColor)));
                        addFavoriteButton.showWithScale();

                        displayUi();
                    }
                });
            } catch (Exception e) {
                // If palette generation cannot be started, even when it throws an Error, the
                // screen is still shown, just without the cover colors.
                e.printStackTrace();
                displayUi();
            } catch (Error e) {
                e.printStackTrace();
                displayUi();
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The flag is set even when the layout has not happened yet, so the layout
                // listener can start the reveal later.
                isCoverLoaded = true;

                //Si l'image est chargée avant d'être ajoutée à la vue, l'animation est lancée par le listener de layout.
                if(isCoverAddedToParent) {
                    revealWithCircularViewFromMiddle(comicCover);
                }
            }
        } else {
            // The resource image is set here because the failed bitmap cleared the view above.
            comicCover.setImageResource(R.drawable.empty_cover);
            displayUi();
        }
    }

    /**
     * Affiche l'UI
     */
    private void displayUi() {
        // Several paths call this method; it only sets visibility and refreshes the favorite icon,
        // so repeated calls change nothing more.
        addFavoriteButton.setVisibility(View.VISIBLE);
        updateFavoriteButtonUi();

        comicColoredNameContainer.setVisibility(View.VISIBLE);
        aboutCard.setVisibility(View.VISIBLE);
        publisherCard.setVisibility(View.VISIBLE);
        authorsCard.setVisibility(View.VISIBLE);
    }

    @Click(R.id.addFavoriteButton)
    void addOrRemoveFromFavorites() {
        // The favorite state is flipped through the base class, and the icon is then redrawn to
        // match.
        super.changeComicFavoriteState(selectedComic, !selectedComic.isAFavoriteOne);
        updateFavoriteButtonUi();
    }

    private void updateFavoriteButtonUi() {

        // selectedComic is null only before afterViews assigns it.
        if(selectedComic != null) {
            if (selectedComic.isAFavoriteOne) {
                addFavoriteImage.setImageResource(R.drawable.ic_action_important);
            } else {
                addFavoriteImage.setImageResource(R.drawable.ic_action_not_important);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, every icon change is revealed with the circular
                // animation.
                revealWithCircularViewFromMiddle(addFavoriteButton);
            }
        }
    }

    @Click(R.id.addAuthor)
    void onAddAuthorClick() {
        // A new row starts with an empty name and the Writer role, and the user edits it
        // afterwards.
        addAuthorView("", ComicBookInfo.AUTHOR_ROLES.Writer);
    }

    private void addAuthorView (String name, ComicBookInfo.AUTHOR_ROLES role) {
        AuthorView authorView = AuthorView_.build(this);
        authorView.setListener(this);
        authorsContainer.addView(authorView);
        listAuthorViews.add(authorView);
        // Data is bound after the view is attached to the container.
        authorView.bindData(name, role);
    }

    @Override
    public void onRemoveClick(View v) {
        // The row leaves both the container and listAuthorViews, so its credit is not saved.
        authorsContainer.removeView(v);
        listAuthorViews.remove(v);
    }

    private void saveMetadata() {
        String originalName = selectedComic.name;
        String newComicName = comicName.getText().toString();

        // When nothing is stored yet, parseAndSaveMetadata creates the metadata from the new name
        // and an empty second argument.
        ComicBookInfo metadata = MetadataHelper_.getInstance_(this).getMetadataForComic(selectedComic);
        if(metadata == null) {
            metadata = MetadataHelper_.getInstance_(this).parseAndSaveMetadata(newComicName, "");
        }

        // A rename renames the comic everywhere (collections, Parse, its file) and updates the
        // metadata title. An unchanged name skips the library save.
        if(!originalName.equals(newComicName)) {
            metadata.title = newComicName;
            confirmComicRename(selectedComic, newComicName);
        }

        // The credits are rebuilt from the rows in screen order, one per row, and replace any
        // earlier credits.
        List<ComicBookInfo.ComicCredit> listCredits = new ArrayList<>();
        for(AuthorView authorView : listAuthorViews) {
            Tuple<String, ComicBookInfo.AUTHOR_ROLES> filledData = authorView.getFilledData();
            ComicBookInfo.ComicCredit newCredit = new ComicBookInfo.ComicCredit(filledData.getX(), filledData.getY());
            listCredits.add(newCredit);
        }

        metadata.setCredits(listCredits);
        metadata.series = comicSeries.getText().toString();
        metadata.publisher = comicPublisher.getText().toString();
        // String.split drops trailing empty strings, so "a,b," gives ["a","b"]. An empty field
        // gives one empty tag.
        metadata.tags = comicTags.getText().toString().split(",");

        // Both names are passed so the stored metadata can follow a rename.
        MetadataHelper_.getInstance_(this).saveComicMetadata(originalName, newComicName, metadata);

        //Si on doit uploader la métadonnee
        if(uploadCheckbox.isChecked()) {
            // Uploading is optional, but the screen closes in every case.
            cerberusHelper.uploadMetadata(metadata);
        }
        finish();
    }

    /*
    Event Otto.
     */
    @Subscribe
    public void onSuggestionLoadedEvent(SuggestionLoadedEvent event) {
        suggestion = event.getComicBookInfo();
        // The button stays hidden until the first suggestion arrives.
        useSuggestionsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Auto-complete les champs avec les informations de la suggestion
     */
    @Click(R.id.useSuggestionsButton)
    void onUseSuggestionsClick() {
        if(suggestion != null) {
            if(!comicSeries.getText().equals(suggestion.series)) {
                comicSeries.setText(suggestion.series);
            }

            if(suggestion.tags.length > 0) {
                // The tags are joined with commas, and runs of commas are collapsed. For example,
                // ["a","","b"] gives "a,,b," and then "a,b,".
                StringBuilder sb = new StringBuilder();
                for(String tag : suggestion.tags) {
                    sb.append(tag);
                    sb.append(",");
                }
                String tags = sb.toString();
                if(tags.length() > 1) {
                    tags = tags.replaceAll(",,+", ",");
                    comicTags.setText(tags);
                }
            }

            if(!comicPublisher.getText().equals(suggestion.publisher)) {
                comicPublisher.setText(suggestion.publisher);
            }
        }
    }

    /*
    Supprimer le fichier et le retirer de la liste.
     */
    @Click(R.id.deleteButton)
    void onDeleteClick() {
        // The name is read before deletion for the toast. A failed deletion is only logged, and
        // the screen stays open.
        String comicName = selectedComic.name;

        try {
            ComicsManager.deleteComicFromLibrary(selectedComic);
            UIHelper.toast(this, comicName + getString(R.string.pref_danger_deleted_comic));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollChanged(ScrollView source, int l, int t, int oldl, int oldt) {
        // Opacity is half the vertical scroll, kept between 0 and 255. For example, t=300 gives
        // 150, and any t of 510 or more gives 255.
        int currentOpacity = t / 2;

        if(currentOpacity > 255) {
            currentOpacity = 255;
        } else if (currentOpacity < 0) {
            currentOpacity = 0;
        }

        setActionBarDrawableOpacity(actionBarBackgroundDrawable, currentOpacity);

        String currentActionBarTitle = getSupportActionBar().getTitle().toString();
        // The title shows only while the bar is fully opaque. It is set or cleared only at that
        // change, not on every scroll.
        if(currentOpacity == 255 && Strings.isNullOrEmpty(currentActionBarTitle)) {
            setActionBarTitle(selectedComic.name);
        } else if(currentOpacity < 255 && !Strings.isNullOrEmpty(currentActionBarTitle)) {
            setActionBarTitle("");
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(AcrApplication.getAppType(this) == AcrApplication.APP_TYPE.EPUB) { //Dark Green
                // The status bar gets the same alpha as the action bar, in a color chosen by the
                // app type.
                changeStatusBarColor(Color.argb(currentOpacity, 56, 142, 60));
            } else { //Orange
                changeStatusBarColor(Color.argb(currentOpacity, 230, 74, 25));
            }
        }
    }
}
