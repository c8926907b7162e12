/*
 * Shows the market as a swipeable pager with one page per entry in the market_categories array;
 * each page is a MarketPageFragment built with its index as its category. The library callbacks
 * inherited from DrawerFragment do nothing here.
 */
package com.jalnotor.acr.android.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalnotor.acr.android.R;
import com.jalnotor.acr.android.models.Comic;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_market)
public class MarketFragment extends DrawerFragment {

    @ViewById
    ViewPager marketPager;

    public MarketFragment() {

    }

    @AfterViews
    void afterViews() {
        // The pages belong to this fragment's child manager, so they go when it goes.
        MarketPageAdapter adapter = new MarketPageAdapter(getChildFragmentManager());

        marketPager.setAdapter(adapter);
    }

    @Override
    public void updateAdapter() {

    }

    @Override
    public void reinitSearch() {

    }

    @Override
    public void searchThroughComics(String query) {

    }

    @Override
    public void onMenuOpen(View v, int position, Comic selectedComic) {

    }

    /**
     * Reads the page titles once, when it is created, so the page count and the titles come from
     * the same array. FragmentStatePagerAdapter builds page fragments on demand and can rebuild
     * them from saved state.
     */
    class MarketPageAdapter extends FragmentStatePagerAdapter {
        private String[] pageTitles;

        public MarketPageAdapter(FragmentManager fm) {
            super(fm);
            pageTitles = getResources().getStringArray(R.array.market_categories);
        }

        @Override
        public Fragment getItem(int position) {
            return MarketPageFragment_.builder().category(position).build();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }
    }
}
