package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header views above its items. Each header fills a whole row and scrolls with the
 * grid. The adapter given to setAdapter is wrapped so that it still sees its own positions.
 */
public class HeaderGridView extends GridView {

	// ==========================================================================
	// Fields
	// ==========================================================================

	private final List<HeaderRow> headers = new ArrayList<>();

	// ==========================================================================
	// Constructors
	// ==========================================================================

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ==========================================================================
	// Methods
	// ==========================================================================

	/**
	 * Adds a header row. Headers must be added before setAdapter.
	 */
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		headers.add(new HeaderRow(v, data, isSelectable));
	}

	/**
	 * Without headers the adapter is used as it is, so item positions stay the adapter's own.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
	}

	/**
	 * Vertical scroll offset in px from the top of the content, headers included. Item rows above
	 * the first shown one count as tall as that row.
	 */
	public int getGridScrollY() {
		View firstChild = getChildAt(0);
		if (firstChild == null) {
			return 0;
		}
		int scrollY = getPaddingTop() - firstChild.getTop();
		int firstRow = getFirstVisiblePosition() / getColumns();
		for (int row = 0; row < firstRow; row++) {
			scrollY += (row < headers.size() ? headers.get(row).getHeight() : firstChild.getHeight()) + getVerticalSpacing();
		}
		return scrollY;
	}

	/**
	 * The number of columns is known once the grid has been measured; until then it counts as one.
	 */
	private int getColumns() {
		return Math.max(1, getNumColumns());
	}

	// ==========================================================================
	// Inner and Anonymous Classes
	// ==========================================================================

	/**
	 * Holds a header. It takes the first cell of its row but is as wide as the whole grid.
	 */
	private class HeaderRow extends FrameLayout {
		final Object data;
		final boolean isSelectable;

		HeaderRow(View view, Object data, boolean isSelectable) {
			super(HeaderGridView.this.getContext());
			this.data = data;
			this.isSelectable = isSelectable;
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			super.onMeasure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Empty cell beside a header, as tall as it: the grid places the next row under the row's
	 * last cell.
	 */
	private static class HeaderFiller extends View {
		private final HeaderRow headerRow;

		HeaderFiller(HeaderRow headerRow) {
			super(headerRow.getContext());
			this.headerRow = headerRow;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerRow.getMeasuredHeight());
		}
	}

	/**
	 * Puts a row per header (the header, then fillers) before the wrapped adapter's items.
	 */
	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		private int getHeaderCells() {
			return headers.size() * getColumns();
		}

		@Override
		public int getCount() {
			return getHeaderCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (position < getHeaderCells()) {
				return position % getColumns() == 0 ? headers.get(position / getColumns()).data : null;
			}
			return adapter.getItem(position - getHeaderCells());
		}

		@Override
		public long getItemId(int position) {
			return position < getHeaderCells() ? -1 : adapter.getItemId(position - getHeaderCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < getHeaderCells()) {
				HeaderRow headerRow = headers.get(position / getColumns());
				return position % getColumns() == 0 ? headerRow : new HeaderFiller(headerRow);
			}
			return adapter.getView(position - getHeaderCells(), convertView, parent);
		}

		/**
		 * Header cells are never recycled into item views.
		 */
		@Override
		public int getItemViewType(int position) {
			return position < getHeaderCells() ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - getHeaderCells());
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < getHeaderCells()) {
				return position % getColumns() == 0 && headers.get(position / getColumns()).isSelectable;
			}
			return adapter.isEnabled(position - getHeaderCells());
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		/**
		 * The grid listens to the wrapped adapter, so its notifyDataSetChanged reaches the grid.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
