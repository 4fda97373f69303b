/*
 * Displays its drawable through its own Matrix. fitImage scales the image to fit the view, centres
 * it and resets the zoom whenever the drawable or the view size changes. Touch events go to a
 * scale detector, which keeps mZoom between 1 and MAX_ZOOM and scales around the pinch focus. They
 * also go to a gesture detector, which pans only while zoomed and turns confirmed single taps into
 * clicks. After every scale or pan, keepImageInView shifts the matrix so that no gap opens at the
 * edges. canScrollHorizontally reports the room left for panning, so a parent pager lets the image
 * pan before it turns the page.
 */
package com.fendetor.moeloli.libs;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view, zooms it with a pinch and pans it while zoomed.
 * A single tap is still a click.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1f;   // 1 is the image fitted in the view
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamp keeps mZoom within 1..4, and the matrix receives only the ratio of new
                // zoom to old. Example: at mZoom 3, a scale factor of 2 clamps to 4, so the image
                // is scaled by 4/3 rather than 2.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepImageInView();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While unzoomed the drag is left unhandled, so a fitted image never moves.
                if (!isZoomed()) return false;
                // distanceX and distanceY are the previous position minus the current one.
                // Negating them moves the image along with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepImageInView();
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return mZoom > 1f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // The view always consumes the event so that the moves and the final up keep arriving
        // here; both detectors need the whole gesture.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) return false;
        RectF image = getImageRect();
        // The half-pixel slack absorbs float rounding. For direction > 0 the question is whether
        // the image still extends past the right edge; otherwise, whether it extends past the left
        // edge.
        return direction > 0 ? image.right > getWidth() + 0.5f : image.left < -0.5f;
    }

    // Shows the whole image, centred, and ends any zoom.
    private void fitImage() {
        Drawable drawable = getDrawable();
        mZoom = 1f;
        mMatrix.reset();
        // Before layout the view has zero size, and some drawables report no intrinsic size. In
        // those cases the matrix stays at identity, and onSizeChanged fits the image again once a
        // size exists.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Example: a 1000x500 image in a 400x400 view gets scale min(0.4, 0.8) = 0.4. It
            // becomes 400x200 and is moved down by (400 - 200) / 2 = 100.
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2,
                    (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
        }
        setImageMatrix(mMatrix);
    }

    // Centres the image on an axis where it is smaller than the view, else keeps the view covered.
    private void keepImageInView() {
        RectF image = getImageRect();
        float dx = image.width() <= getWidth() ? getWidth() / 2f - image.centerX()
                : Math.min(0, -image.left) + Math.max(0, getWidth() - image.right);
        float dy = image.height() <= getHeight() ? getHeight() / 2f - image.centerY()
                : Math.min(0, -image.top) + Math.max(0, getHeight() - image.bottom);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        // The rect is mapped through the current matrix, so it gives the image's on-screen bounds
        // in view pixels.
        RectF rect = drawable == null ? new RectF()
                : new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }
}
