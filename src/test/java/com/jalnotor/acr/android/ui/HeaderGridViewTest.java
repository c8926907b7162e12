package com.jalnotor.acr.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The collection details header: a full row above the comics, scrolling with them, while the
 * comics adapter keeps its own positions; the scroll offset that fades the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderGridViewTest {

    /**
     * 30 items, 100 px tall, each showing its own position.
     */
    private static class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 30;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            view.setText(String.valueOf(position));
            return view;
        }
    }

    @Test
    public void headerFillsTheFirstRowAndScrollsWithTheItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeaderGridView grid = new HeaderGridView(activity, null);
        grid.setNumColumns(3);
        View header = new View(activity);
        header.setMinimumHeight(250);
        grid.addHeaderView(header, null, false);
        grid.setAdapter(new ItemAdapter());
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 600);

        assertEquals(300, header.getWidth());
        assertEquals(250, header.getHeight());
        // The header row is followed by the items in their own order, from the first column.
        TextView firstItem = (TextView) grid.getChildAt(3);
        assertEquals("0", firstItem.getText().toString());
        assertEquals(0, firstItem.getLeft());
        assertEquals(250, firstItem.getTop());
        assertEquals(0, grid.getGridScrollY());

        grid.scrollListBy(150);
        assertEquals(150, grid.getGridScrollY());
        // Past the header and two item rows.
        grid.scrollListBy(260);
        assertEquals(410, grid.getGridScrollY());
        assertEquals("3", ((TextView) grid.getChildAt(0)).getText().toString());
        grid.scrollListBy(-410);
        assertEquals(0, grid.getGridScrollY());
        assertEquals(header, ((ViewGroup) grid.getChildAt(0)).getChildAt(0));
    }
}
