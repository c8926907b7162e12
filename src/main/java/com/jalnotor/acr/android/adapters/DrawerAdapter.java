/*
 * Fills the navigation drawer list from label strings, pairing each row with an icon picked by its
 * position. Each getView inflates a new row instead of reusing currentView.
 */
package com.jalnotor.acr.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnotor.acr.android.R;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    List<String> listDrawerItems;
    LayoutInflater inflater;

    public DrawerAdapter(Context context, List<String> listDrawerItems) {
        this.inflater = LayoutInflater.from(context);
        this.listDrawerItems = listDrawerItems;
    }

    @Override
    public int getCount() {
        return listDrawerItems.size();
    }

    @Override
    public String getItem(int position) {
        return listDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup viewGroup) {
        currentView = inflater.inflate(R.layout.listview_drawer, null);

        TextView drawerItemLabel = (TextView) currentView.findViewById(R.id.sliderItemLabel);
        drawerItemLabel.setText(getItem(position));

        int icon = getDrawableFromPosition(position);
        // Label and icon both use the sliderItemLabel TextView, so the icon is drawn to the left
        // of the label text.
        TextView drawerItemIcon = (TextView) currentView.findViewById(R.id.sliderItemLabel);
        drawerItemIcon.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

        return currentView;
    }

    /**
     * Positions 0 to 4 each map to their own drawable and every later position shares ic_account,
     * e.g. position 7 gets ic_account.
     */
    public int getDrawableFromPosition(int position) {
        int icon = 0;
        switch (position) {
            case 0:
                icon = R.drawable.ic_drawer_bat;
                break;
            case 1:
                icon = R.drawable.ic_drawer_collections;
                break;
            case 2:
                icon = R.drawable.ic_drawer_favorites;
                break;
            case 3:
                icon = R.drawable.ic_action_account_circle;
                break;
            case 4:
                icon = R.drawable.ic_snapshot;
                break;
            default:
                icon = R.drawable.ic_account;
        }
        return icon;
    }

}
