/*
 * Receives fling velocities, image zoom-level changes, and taps on the top or bottom edge.
 */
package com.jalnotor.acr.android.interfaces;

import android.widget.ImageView;

public interface IFlingListener
{
    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onZoomLevelChanged(ImageView view, float zoomLevel, float top);

    void onTopAndBottomEdgeTapped();
}
