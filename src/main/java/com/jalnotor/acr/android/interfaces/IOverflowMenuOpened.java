/*
 * Callbacks when a comic row's overflow menu or favorite action opens, with its position.
 */
package com.jalnotor.acr.android.interfaces;

import android.view.View;

import com.jalnotor.acr.android.models.Comic;

public interface IOverflowMenuOpened
{
    void onMenuOpen(View v, int position, Comic comic);

    void onFavoriteOpen(View v, int position, Comic comic);
}
