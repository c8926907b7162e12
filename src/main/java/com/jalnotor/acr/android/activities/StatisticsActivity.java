/*
 * Shows statistics in a ViewPager under a transparent action bar that overlays the content. The
 * comic statistics page is always present, and a second, collection statistics page is added only
 * when the user has at least one collection, decided once when the adapter is built.
 */
package com.jalnotor.acr.android.activities;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.fragments.StatsCollectionFragment_;
import com.jalnotor.acr.android.fragments.StatsComicFragment_;
import com.jalnotor.acr.android.tools.DataContainer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_statistics)
public class StatisticsActivity extends ACRActivity {

    private Drawable actionBarBackgroundDrawable;
    @ViewById ViewPager pager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the layout extends under a fully transparent status bar,
            // colour 0.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(0);
        }
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        StatisticsPagerAdapter statsPagerAdapter = new StatisticsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(statsPagerAdapter);
        setActionBarTitle("");
        // The current drawable, null on the first call, is passed in and the returned one kept in
        // the field.
        actionBarBackgroundDrawable = initCustomTransparentActionBar(actionBarBackgroundDrawable);
    }

    private class StatisticsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Starts at one for the comic page and becomes two when collections exist; it is not
         * updated if collections change later.
         */
        private int pagesCount = 1;

        public StatisticsPagerAdapter(FragmentManager fm) {
            super(fm);
            if (!DataContainer.getInstance().user.listCollections.isEmpty())
                pagesCount++;
        }

        @Override
        public Fragment getItem(int i) {
            // Position 1 gives the collection page and any other position, in practice only 0, the
            // comic page, so with two pages the order is comic then collection.
            return i == 1 ? StatsCollectionFragment_.builder().build() : StatsComicFragment_.builder().build();
        }

        @Override
        public int getCount() {
            return pagesCount;
        }
    }

}
