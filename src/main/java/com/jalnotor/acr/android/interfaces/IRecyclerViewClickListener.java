/*
 * Receives a click on an item view together with its position.
 */
package com.jalnotor.acr.android.interfaces;

import android.view.View;

public interface IRecyclerViewClickListener
{
    void onItemClick(View view, int position);
}
