package com.jalnotor.acr.android.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.adapters.EBookPagerAdapter;
import com.jalnotor.acr.android.api.ComicBookInfo.MetadataHelper;
import com.jalnotor.acr.android.comics.EbookManager;
import com.jalnotor.acr.android.events.LoadingProgressEvent;
import com.jalnotor.acr.android.events.OttoBus;
import com.jalnotor.acr.android.interfaces.ISwipeListener;
import com.jalnotor.acr.android.models.Comic;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.UIHelper;
import com.squareup.otto.Subscribe;

import net.sf.jazzlib.ZipFile;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Activity to read epubs.
 */
@OptionsMenu(R.menu.activity_book_reader)
@EActivity(R.layout.activity_book_reader)
public class BookReaderActivity extends ReaderActivity implements ISwipeListener {

    @ViewById
    View topEdge;

    @Bean
    OttoBus bus;

    @Bean
    EbookManager ebookManager;

    @Bean
    MetadataHelper metadataHelper;

    private EBookPagerAdapter comicPagerAdapter;

    private int pagesCount;

    /**
     * Default method.
     */
    @AfterViews
    void bindData() {

        // Without a selected comic there is nothing to read, so the activity closes before any
        // view setup.
        if (DataContainer.getInstance().selectedComic == null) {
            finish();
        } else {
            try {
                EpubReader epubReader = new EpubReader();

                Comic comic = DataContainer.getInstance().selectedComic;
                Book book = epubReader.readEpub(new ZipFile(comic.filePath));

                // A cover counts only when the image and its input stream are both non-null.
                boolean coverExists = book.getCoverImage() != null && book.getCoverImage().getInputStream() != null;

                // Each entry in the book's contents becomes one page. A usable cover adds one
                // more, so 12 content entries with a cover gives pagesCount 13. The adapter
                // receives both pagesCount and coverExists.
                pagesCount = book.getContents().size();

                // If there is a cover, there should be an additional page for it.
                if (coverExists) {
                    pagesCount++;
                }

                currentPageIndex = comic.currentPageIndex;

                // If no metadata exists.
                if (metadataHelper.getMetadataForComic(comic) == null) {
                    // Saving them locally.
                    metadataHelper.saveComicMetadata(comic.name, comic.name, ebookManager.getBookMetadata(book));
                }

                setActionBarTitle(book.getTitle());

                comicPagerAdapter = new EBookPagerAdapter(this, DataContainer.getInstance().selectedComic, book, pagesCount, coverExists);

                // Restores the scroll position.
                comicPagerAdapter.setInitialScroll(comic.sc);

                comicPager.setAdapter(comicPagerAdapter);

                // Enters fullscreen.
                goFullScreen();

                // The adapter is set before this call so the saved index has an item to select.
                // The listener is attached afterwards, so restoring the position does not run
                // onComicPageSelected.
                comicPager.setCurrentItem(comic.currentPageIndex);
                comicPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        onComicPageSelected(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                // Comics are compared by reference. The timestamp changes only when a different
                // Comic instance is opened, so reopening the same one keeps its earlier time.
                if (DataContainer.getInstance().user.lastReadComic != comic) {
                    DataContainer.getInstance().user.lastReadComic = comic;
                    DataContainer.getInstance().user.lastReadComicUpdate = System.currentTimeMillis();
                }

                // On pre Lollipop devices, the view at the top of the screen is shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    topEdge.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus is registered only while resumed and released in onPause, so cover events reach
        // only the visible reader.
        bus.registerToBus(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregisterFromBus(this);
    }

    /**
     * Prepares the contextual menu.
     *
     * @param menu the options menu.
     * @return true to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This reader drops the use-as-cover entry before the shared menu is prepared.
        menu.removeItem(R.id.action_use_as_cover);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Executed on action item selected.
     *
     * @param item selected menu item.
     * @return true if the item has been processed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_snapshot) {
            takeSnapshots();
        }

        // The snapshot is started here, and the item still goes to the parent class, whose result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles a click on the left view of the parent.
     *
     * @param view the left view of the parent.
     */
    @Override
    public void previousPageClick(View view) {
        // Going back is ignored on the first page.
        if (DataContainer.getInstance().selectedComic != null && currentPageIndex > 0) {
            comicPager.setCurrentItem(comicPager.getCurrentItem() - 1, true);

            // The last-page view is hidden only when stepping back from the final adapter position
            // or beyond. With 10 items that means an index of 9 or more.
            if (currentPageIndex >= comicPagerAdapter.getCount() - 1) {
                hideLastPage();
            }
        }
    }

    /**
     * Handles a click on the right view of the parent.
     *
     * @param view the right view of the parent.
     */
    @Override
    public void nextPageClick(View view) {
        if (DataContainer.getInstance().selectedComic != null) {
            // End of book not reached, we display the next page.
            if (currentPageIndex < comicPagerAdapter.getCount()) {
                currentPageIndex++;
                comicPager.setCurrentItem(comicPager.getCurrentItem() + 1, true);
            } else {
                // End of book reached, displays last page.
                currentPageIndex++;
                displayLastPage();
            }
        }
    }

    /**
     * Handles a click on the browse pages button.
     */
    @Override
    public void browsePages() {
        // Labels are numbered from 1, while the dialog's 0-based position is passed on unchanged.
        // The builder is cleared after each label.
        String[] pages = new String[pagesCount];

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < pagesCount; i++) {
            builder.append(getString(R.string.page_));
            builder.append(i + 1);
            pages[i] = builder.toString();
            builder.setLength(0);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.browse_pages)
                .setItems(pages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        selectComicPage(position);
                    }
                });

        dialog.create().show();
    }

    /**
     * Handles a selected parent page.
     *
     * @param position the selected position of the now selected parent.
     */
    @UiThread
    public void onComicPageSelected(int position) {
        if (DataContainer.getInstance().selectedComic == null) {
            finish();
        } else {
            // End of book reached. The index follows, so previousPageClick hides the end screen.
            if (position + 1 >= comicPagerAdapter.getCount()) {
                currentPageIndex = position;
                displayLastPage();
            } else {
                currentPageIndex = position;
                goFullScreen();

                displayPageNumber();

                // We save the current page.
                if (DataContainer.getInstance().selectedComic != null) {
                    DataContainer.getInstance().selectedComic.currentPageIndex = currentPageIndex;
                }
            }
        }
    }

    /**
     * Select the wanted parent page.
     *
     * @param position the parent page to display.
     */
    private void selectComicPage(final int position) {
        // currentPageIndex changes at once, but the pager moves 750 ms later through a Handler on
        // the current thread's looper.
        currentPageIndex = position;
        // The page change is delayed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                comicPager.setCurrentItem(position, true);
                hideLastPage();
            }
        }, 750);
    }

    /**
     * Takes a snapshot from the text in the clipboard.
     */
    private void takeSnapshots() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();

        // The clipboard must hold at least one item. Only the first item is sent, as HTML (plain
        // text is escaped into HTML).
        if (clipData != null && clipData.getItemCount() != 0) {
            // We launch the snapshot activity.
            Intent intent = TakeBookSnapshotActivity_.intent(this).get();
            intent.putExtra("INTENT_TEXT", clipboard.getPrimaryClip().getItemAt(0).coerceToHtmlText(this));
            intent.putExtra("INTENT_PAGE_INDEX", DataContainer.getInstance().selectedComic.currentPageIndex);
            intent.putExtra("INTENT_BOOK_NAME", DataContainer.getInstance().selectedComic.name);
            startActivity(intent);
        } else {
            UIHelper.toast(this, getString(R.string.snapshot_book_clipboard_error));
        }
    }

    /**
     * Handles a left to right swipe gesture.
     */
    @Override
    public void onLeftToRightSwipe() {
        // Swipes reuse the click handlers with a null view, which those handlers never read.
        previousPageClick(null);
    }

    /**
     * Handles a right to left swipe gesture.
     */
    @Override
    public void onRightToLeftSwipe() {
        nextPageClick(null);
    }

    /**
     * Handles a fling gesture.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // Does nothing.
    }

    /**
     * Handles a click on the areas at the top and at the bottom of the reader.
     * Shows the action bar on pre KitKat devices.
     */
    @Override
    public void onTopAndBottomEdgeTapped() {
        // The action bar is shown on an edge tap only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.getSupportActionBar().show();
        }
    }

    /**
     * Handles a click on the comic webview area.
     */
    @Click(R.id.comicViewPager)
    void onComicWebviewClick() {
        goFullScreen();
    }

    @Override
    public void onZoomLevelChanged(ImageView imageView, float zoomLevel, float top) {
    }

    @Click(R.id.topEdge)
    void onTopEdgeClick() {
        onTopAndBottomEdgeTapped();
    }

    @Subscribe
    public void onCoverLoaded(LoadingProgressEvent loadingProgressEvent) {
        // Only the completed load, progress 100, notifies the adapter. Intermediate progress
        // values are ignored.
        if (loadingProgressEvent.getProgress() == 100) {
            comicPagerAdapter.onCoverLoaded();
        }
    }

    @Override
    public void onMiddleViewTap(View webView) {
        // A middle tap toggles fullscreen.
        if (isFullScreen) {
            this.exitFullscreenMode();
        } else {
            this.goFullScreen();
        }
    }
}
