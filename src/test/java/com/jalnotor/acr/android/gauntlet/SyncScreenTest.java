/*
 * Checks the cards of the sync screen with the billing service replaced, which works without a
 * served cloud and so does not extend SyncWalk. Each test installs its billing before
 * App.startMain. Unpaid, every card except ComicStreamer requests the Gauntlet purchase and starts
 * nothing. Paid, each provider card starts SyncActivity_ with its cloud type extra.
 */
package com.jalnotor.acr.android.gauntlet;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.jalnotor.acr.android.MainActivity_;
import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.activities.SyncActivity;
import com.jalnotor.acr.android.activities.SyncActivity_;
import com.jalnotor.acr.android.testing.App;
import com.jalnotor.acr.android.testing.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The sync screen's cards and the Gauntlet purchase in front of them. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreenTest {

    /**
     * The SKUs passed to getBuyIntent during the unpaid test, in the order they were requested.
     */
    private final List<String> asked = new ArrayList<>();

    private static GridView cards(MainActivity_ main) {
        // Drawer item 6 shows the sync cards; idling lets the grid be built before it is looked
        // up.
        main.selectDrawerItem(6);
        App.idle();
        return main.findViewById(R.id.syncListview);
    }

    private static void tap(GridView cards, int position) {
        // The card view comes from the adapter rather than the laid-out grid, and the position
        // doubles as the item id.
        cards.performItemClick(cards.getAdapter().getView(position, null, cards), position, position);
        App.idle();
    }

    @Test
    public void unpaidTheCardsAskForThePurchaseButComicStreamerOpens() {
        Billing.install(RuntimeEnvironment.getApplication(), new BillingStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        MainActivity_ main = App.startMain();
        GridView cards = cards(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            titles.add(((TextView) cards.getAdapter().getView(i, null, cards).findViewById(R.id.syncCardTitle)).getText().toString());
        }
        assertEquals(List.of("Import from Google Drive", "Import from Dropbox", "ComicStreamer", "Box", "OneDrive", "Sync all folders"), titles);

        // Card 2 is skipped here because ComicStreamer opens without the purchase.
        for (int card : new int[]{0, 1, 3, 4, 5}) {
            tap(cards, card);
            // No activity is started, so each tap only requested the purchase.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // One request per tap for the five cards tried, each for the same SKU.
        assertEquals(List.of("acr_gauntlet", "acr_gauntlet", "acr_gauntlet", "acr_gauntlet", "acr_gauntlet"), asked);
        assertEquals("The purchase could not be completed", ShadowToast.getTextOfLatestToast());

        tap(cards, 2);
        assertEquals("COMICSTREAMER", shadowOf(main).getNextStartedActivity().getStringExtra(SyncActivity.INTENT_CLOUD_TYPE));
    }

    @Test
    public void paidEachCardOpensItsProvider() {
        // Paid reports acr_gauntlet as already owned.
        Billing.install(RuntimeEnvironment.getApplication(), new SyncWalk.Paid());
        MainActivity_ main = App.startMain();
        GridView cards = cards(main);
        // The Google Drive card puts no cloud type extra, so null is expected at index 0. Card 5,
        // "Sync all folders", is not tapped here.
        String[] types = {null, "DROPBOX", "COMICSTREAMER", "BOX", "ONEDRIVE"};
        for (int card = 0; card < types.length; card++) {
            tap(cards, card);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(SyncActivity_.class.getName(), started.getComponent().getClassName());
            assertEquals(types[card], started.getStringExtra(SyncActivity.INTENT_CLOUD_TYPE));
        }
    }
}
