/*
 * Keeps its own Matrix for the image and changes it through touch gestures, moveTo and panTo.
 * After each change, bounded centres or edge-aligns the image and hands a copy to setImageMatrix.
 * One finger drags once it passes the touch slop. Two fingers scale about their midpoint, between
 * fitScale and MAX_ZOOM times it, and pan as the midpoint moves. The placement from moveTo is held
 * in center and zoom, and place reapplies it at every size change.
 */
package com.telvero.me2.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView whose image is dragged with one finger and pinch-zoomed with two through its image
 * matrix, from the whole image fitted into the view up to MAX_ZOOM times that. A touch that does
 * not move reaches View's click listener.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 8;

    /**
     * Holds only a uniform scale and a translation, which is why MSCALE_X alone is read as the
     * zoom; after bounded it equals what is shown.
     */
    private Matrix matrix;
    private float[] values = new float[9];
    /**
     * Pixels a single finger must travel from start before the touch counts as a drag.
     */
    private int touchSlop;
    private PointF start = new PointF();
    /**
     * Previous position of the one finger, or of the two fingers' midpoint; each move translates
     * by the distance from here.
     */
    private PointF last = new PointF();
    /**
     * Finger distance at the last pinch step; new distance divided by this gives the step's scale.
     */
    private float spacing;
    /**
     * Set once the gesture has dragged or pinched; ACTION_UP then skips performClick.
     */
    private boolean moved;
    /**
     * Where moveTo asked to centre the image and how far to zoom it; (-1,-1) fits the whole image.
     */
    private Point center = new Point(-1, -1);
    private float zoom = 1;

    public TouchImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructing(context);
    }

    /**
     * Runs before the fields of a subclass are initialised, so it must not call setImageMatrix.
     */
    protected void sharedConstructing(Context context) {
        matrix = new Matrix();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Only the MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            start.set(event.getX(), event.getY());
            last.set(start);
            moved = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger makes this a pinch, never a tap.
            moved = true;
            // The first two-finger move then scales and pans relative to this distance and
            // midpoint.
            spacing = spacing(event);
            mid(event, last);
            break;
        case MotionEvent.ACTION_MOVE:
            PointF p = new PointF(event.getX(), event.getY());
            if (event.getPointerCount() > 1) {
                mid(event, p);
                float s = spacing(event);
                float scale = scale();
                float fit = fitScale();
                // Example: fit 0.5, scale 1, spacing 40 and s 120 ask for 3, which lies within
                // [0.5, 4], so f = 3. At scale 3, doubling the spread asks for 6, which clamps to
                // 4, so f = 4/3.
                float f = Math.max(fit, Math.min(fit * MAX_ZOOM, scale * s / spacing)) / scale;
                matrix.postScale(f, f, p.x, p.y);
                // Steps compare against the last step, since scale already includes earlier steps.
                spacing = s;
            } else if (Math.hypot(p.x - start.x, p.y - start.y) > touchSlop) {
                moved = true;
            }
            if (moved) {
                // In a pinch p is the new midpoint, so moving both fingers together also pans.
                matrix.postTranslate(p.x - last.x, p.y - last.y);
                setImageMatrix(bounded());
            }
            last.set(p);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The finger left on the screen goes on dragging from where it is.
            int i = event.getActionIndex() == 0 ? 1 : 0;
            // Without this, the next one-finger move would jump by the gap between the old
            // midpoint and this finger. Only two pointers are assumed.
            last.set(event.getX(i), event.getY(i));
            break;
        case MotionEvent.ACTION_UP:
            if (!moved) {
                performClick();
            }
            break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Maps a point of the view to the bitmap's pixels; with clipToBitmap it is kept inside the
     * bitmap.
     */
    public PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = { x, y };
        inverse.mapPoints(p);
        Drawable d = getDrawable();
        if (clipToBitmap && d != null) {
            // Clamped to [0, intrinsic size] with both ends included, so a touch past the edge of
            // a 400-pixel image gives x 400.
            p[0] = Math.max(0, Math.min(d.getIntrinsicWidth(), p[0]));
            p[1] = Math.max(0, Math.min(d.getIntrinsicHeight(), p[1]));
        }
        return new PointF(p[0], p[1]);
    }

    /**
     * Keeps the zoom and brings the bitmap point center to the middle of the view.
     */
    public void panTo(Point center) {
        matrix.getValues(values);
        // The point's screen x is center.x·sx + tx. Example: view 400 wide, center.x 100, sx 2, tx
        // −50 puts it at 150, so the shift is 50. bounded may pull it back to avoid a gap at an
        // edge.
        matrix.postTranslate(getWidth() / 2f - center.x * values[Matrix.MSCALE_X] - values[Matrix.MTRANS_X],
                getHeight() / 2f - center.y * values[Matrix.MSCALE_Y] - values[Matrix.MTRANS_Y]);
        setImageMatrix(bounded());
    }

    /**
     * Zooms to zoom times the fitted image and centres the bitmap point center; a center of
     * (-1,-1) fits the whole image. Before the view has a size this waits for onSizeChanged.
     */
    public void moveTo(Point center, float zoom) {
        this.center = center;
        this.zoom = zoom;
        place();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change reapplies the last moveTo placement, or the fitted image, and drops
        // any pan or zoom made by hand.
        place();
    }

    private void place() {
        if (getWidth() == 0 || getDrawable() == null) {
            return;
        }
        float fit = fitScale();
        if (center.x < 0 && center.y < 0) {
            matrix.setScale(fit, fit);
        } else {
            // zoom is clamped to [1, MAX_ZOOM]. Example: view 400×300, fit 0.5, zoom 3 gives s
            // 1.5, and center (100, 50) shifts by 200 − 150 = 50 and 150 − 75 = 75 to land in the
            // middle.
            float s = fit * Math.max(1, Math.min(MAX_ZOOM, zoom));
            matrix.setScale(s, s);
            matrix.postTranslate(getWidth() / 2f - center.x * s, getHeight() / 2f - center.y * s);
        }
        setImageMatrix(bounded());
    }

    private float fitScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
            return 1;
        }
        // Example: view 400×300, image 800×400 gives min(0.5, 0.75) = 0.5, so the whole image fits
        // with spare height.
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    private float scale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Centres the image along an axis where it is smaller than the view, and otherwise leaves no
     * gap at its edges. Returns a copy, which setImageMatrix may keep.
     */
    private Matrix bounded() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            // Corrects matrix itself, so the next gesture starts from the bounded position.
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        return new Matrix(matrix);
    }

    private static float shift(float from, float to, int size) {
        if (to - from <= size) {
            // The image fits along this axis, so it is centred: from 10, to 210, size 400 gives
            // (400 − 210 − 10) / 2 = 90, placing it at 100..300.
            return (size - to - from) / 2;
        }
        // The image is larger than the view: a gap at the left or top is closed first, then one at
        // the right or bottom. Example: from −50, to 350, size 400 shifts by 50.
        return from > 0 ? -from : to < size ? size - to : 0;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static void mid(MotionEvent event, PointF p) {
        p.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }
}
