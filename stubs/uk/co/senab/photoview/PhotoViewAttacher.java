/*
 * Stands in for the PhotoView library (uk.co.senab.photoview), in the variant this project used:
 * the attacher gives an ImageView pinch and double-tap zoom and panning, and reports flings, taps
 * and zoom changes to the reader (IFlingListener, OnMiddleViewTapListener). Only the members the
 * project calls.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.jalnotor.acr.android.interfaces.IFlingListener;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Part of the view's height, at the top and at the bottom, where a tap is an edge tap.
     */
    private static final float EDGE_BAND = 0.2f;
    private static final float MINIMUM_SCALE = 1f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    // The drawn matrix is the base one (the image fitted to the view) followed by the user's zoom.
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ImageView.ScaleType baseScaleType = ImageView.ScaleType.FIT_CENTER;
    private float maximumScale = 3f;
    private IFlingListener listener;
    private OnMiddleViewTapListener middleViewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleListener());
        imageView.setOnTouchListener(this);
        // Each layout (a new size, or a drawable of another size) fits the image again.
        imageView.addOnLayoutChangeListener(this);
        update();
    }

    /**
     * Fits the drawable to the view again, keeping the user's zoom. A scale type set on the view
     * since (e.g. CENTER_CROP) becomes the way the image is fitted.
     */
    public void update() {
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            baseScaleType = imageView.getScaleType();
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        float viewWidth = getViewWidth();
        float viewHeight = getViewHeight();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            float widthRatio = viewWidth / drawable.getIntrinsicWidth();
            float heightRatio = viewHeight / drawable.getIntrinsicHeight();
            float scale = baseScaleType == ImageView.ScaleType.CENTER_CROP ? Math.max(widthRatio, heightRatio) : Math.min(widthRatio, heightRatio);
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2, (viewHeight - drawable.getIntrinsicHeight() * scale) / 2);
        }
        applyMatrix();
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    /**
     * Zooms to scale (kept between 1 and the maximum scale) around the focal point, in view
     * coordinates. The project never asks for an animation, so the scale is always applied at once.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        float factor = Math.max(MINIMUM_SCALE, Math.min(scale, maximumScale)) / getScale();
        suppMatrix.postScale(factor, factor, focalX, focalY);
        applyMatrix();
    }

    public void setListener(IFlingListener listener) {
        this.listener = listener;
    }

    public void setMiddleViewTapListener(OnMiddleViewTapListener middleViewTapListener) {
        this.middleViewTapListener = middleViewTapListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && view.getParent() != null) {
            // The parent (the pager) gets the gesture back only when a drag reaches a side edge.
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        update();
    }

    private float getViewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private float getViewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    /**
     * Where the image is drawn in the view, or null without a drawable.
     */
    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the image on screen (a side that fits is centred, a larger one leaves no gap) and draws
     * it.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            suppMatrix.postTranslate(getBoundsDelta(rect.left, rect.right, getViewWidth()), getBoundsDelta(rect.top, rect.bottom, getViewHeight()));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    private static float getBoundsDelta(float start, float end, float viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private void notifyZoomChanged() {
        RectF rect = getDisplayRect();
        if (listener != null && rect != null) {
            // The reader takes the new zoom level, then the top of the image in the view.
            listener.onZoomLevelChanged(imageView, getScale(), rect.top);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scaleDetector.isInProgress()) {
                return false;
            }
            RectF before = getDisplayRect();
            suppMatrix.postTranslate(-distanceX, -distanceY);
            applyMatrix();
            RectF after = getDisplayRect();
            // A sideways drag the image cannot follow (at its edge, or not zoomed) goes to the
            // parent, so the pager turns the page.
            boolean atEdge = before == null || Math.abs(after.left - before.left) < Math.abs(distanceX) - 0.5f;
            if (atEdge && e2.getPointerCount() == 1 && imageView.getParent() != null) {
                imageView.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (listener != null && e1 != null) {
                listener.onFling(e1.getX(), e1.getY(), velocityX, velocityY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float band = imageView.getHeight() * EDGE_BAND;
            if (e.getY() < band || e.getY() > imageView.getHeight() - band) {
                if (listener != null) {
                    listener.onTopAndBottomEdgeTapped();
                }
            } else if (middleViewTapListener != null) {
                middleViewTapListener.onMiddleViewTap(imageView);
            }
            return true;
        }

        /**
         * Zooms in on the tapped point, or back out when already zoomed.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            setScale(getScale() > MINIMUM_SCALE ? MINIMUM_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY(), false);
            notifyZoomChanged();
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setScale(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            notifyZoomChanged();
        }
    }

    public interface OnMiddleViewTapListener {
        void onMiddleViewTap(View view);
    }
}
