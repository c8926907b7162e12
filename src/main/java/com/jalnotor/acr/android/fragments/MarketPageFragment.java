package com.jalnotor.acr.android.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.adapters.MarketBookAdapter;
import com.jalnotor.acr.android.api.ComicBookInfo.MarketBook;
import com.jalnotor.acr.android.api.cerberus.CerberusHelper;
import com.jalnotor.acr.android.api.gauntlet.GauntletHelper;
import com.jalnotor.acr.android.events.BooksCatalogLoadedEvent;
import com.jalnotor.acr.android.events.OttoBus;
import com.jalnotor.acr.android.tools.DataContainer;
import com.jalnotor.acr.android.tools.NetworkHelper;
import com.jalnotor.acr.android.tools.UIHelper;
import com.jalnotor.acr.android.ui.HeaderGridView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment displaying a market category and managing the books catalog actions.
 */
@EFragment(R.layout.fragment_market_page)
public class MarketPageFragment extends AcrFragment {

    /**
     * Several market pages can exist at once, one per category, and all of them receive the same
     * catalog events.
     */
    @ViewById
    HeaderGridView booksGridView;
    @ViewById
    TextView emptyText;
    @ViewById
    SwipeRefreshLayout swipeRefreshLayout;

    private List<MarketBook> listBooks;
    /**
     * Rebuilt on each successful load, over the list that load brought.
     */
    private MarketBookAdapter adapter;

    @FragmentArg("category") Integer category;

    @Bean CerberusHelper cerberusHelper;
    @Bean GauntletHelper gauntletHelper;
    @Bean OttoBus bus;

    /**
     * Init the listener and listview.
     */
    @AfterViews
    void afterViews() {
        swipeRefreshLayout.setColorSchemeResources(R.color.accentColor, R.color.secondaryColor,
                R.color.accentColor, R.color.secondaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBooksCatalog();
            }
        });

        booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                selectBook(position);
            }
        });

        loadBooksCatalog();
    }

    /**
     * Start loading the book catalog, disable swiperefreshlayout (to be re-enable by bus event).
     */
    private void loadBooksCatalog() {
        // The result comes back as a BooksCatalogLoadedEvent on the bus. It is only received while
        // this fragment is registered, between onResume and onPause.
        cerberusHelper.getBooksCatalogForCategory(category);
        // Disabling swipe stops a second refresh from starting while one is pending.
        // onBooksCatalogLoaded re-enables it.
        disableSwipe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so events posted while the fragment
        // is paused never reach it.
        bus.registerToBus(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregisterFromBus(this);
    }

    /**
     * Display the books loaded or an error if the catalog couldn't be retrieved.
     *
     * @param event The event from bus
     */
    @Subscribe
    public void onBooksCatalogLoaded(final BooksCatalogLoadedEvent event) {
        // Only the event for this page's category re-enables swipe and fills the grid.
        if (event.getCategory() == category) {
            enableSwipe();

            if (event.isSuccess() && event.getListBooks() != null) {
                listBooks = event.getListBooks();
                displayBooksList();
            } else {
                // On failure or a null list, the empty text is shown. Clicking it retries through
                // onEmptytextClick.
                emptyText.setVisibility(View.VISIBLE);
                booksGridView.setEmptyView(emptyText);
            }
        }
    }

    /**
     * Update the listview with the books catalog.
     */
    private void displayBooksList() {
        adapter = new MarketBookAdapter(getActivity(), listBooks);
        booksGridView.setAdapter(adapter);
    }

    /**
     * Select a book in the list and start the download if the user
     * doesn't have the epub book yet in the library.
     *
     * @param position The position of the book in the list
     */
    private void selectBook(final int position) {
        // Clicks that arrive before the catalog has loaded are ignored.
        if (adapter != null) {
            MarketBook book = adapter.getItem(position);

            // Books are matched to the library by title, so a book already there is never
            // downloaded again.
            if (DataContainer.getInstance().hasComicInLibraryByName(book.title)) {
                UIHelper.toast(getActivity(), getString(R.string.market_already_in_library));
            } else {
                downloadBook(book.epubLink, book.title);
            }
        }
    }

    /**
     * Start the download of the epub book using the download service.
     *
     * @param url The url to get the epub file
     * @param fileName The name of the book
     */
    private void downloadBook(final String url, final String fileName) {
        // Any failure here, such as a malformed url, shows the same error toast as having no
        // connection.
        try {
            if (!NetworkHelper.isConnected(getActivity())) {
                UIHelper.toast(getActivity(), getString(R.string.market_error_download));
            } else {
                // For example, the title "Foo" is saved as <gauntlet folder>/Foo.epub.
                String path = gauntletHelper.getGauntletFolder() + File.separator + fileName + ".epub";
                final File file = new File(path);

                DownloadManager downloadManager = (DownloadManager) getActivity()
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                Uri DownloadUri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(DownloadUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
                // Downloads may use wifi or mobile data, but never while roaming.
                request.setAllowedOverRoaming(false);

                // The notification title is the file name, "Foo.epub" in the example above.
                String downloadName = file.getName();

                String extension = ".epub";
                if (!downloadName.contains(extension)) {
                    downloadName += extension;
                }

                request.setDestinationUri(Uri.fromFile(file));
                request.setTitle(downloadName);
                request.setMimeType("application/epub+zip");
                downloadManager.enqueue(request);

                UIHelper.toast(getActivity(), getString(R.string.downloading, fileName));
            }
        } catch (Exception e) {
            e.printStackTrace();
            UIHelper.toast(getActivity(), getString(R.string.market_error_download));
        }
    }

    @Click(R.id.emptyText)
    void onEmptytextClick() {
        loadBooksCatalog();
    }

    @UiThread
    protected void disableSwipe() {
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(true);
    }

    @UiThread
    protected void enableSwipe() {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);
    }

}
