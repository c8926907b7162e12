/*
 * Receives horizontal swipe gestures, with one callback for each direction.
 */
package com.jalnotor.acr.android.interfaces;

public interface ISwipeListener
{
    void onLeftToRightSwipe();

    void onRightToLeftSwipe();
}
