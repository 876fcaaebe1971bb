package com.telvero.me2.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * TouchImageView that reports clicks in bitmap coordinates to registered
 * listeners and draws overlays on top of the image.
 */
public class TouchImageView2 extends TouchImageView{
    public interface ClickListener {
        void onClick(float x, float y);
    }
    private float tx;
    private float ty;
    float[] mv = new float[9];
    private List<Overlay> overlays;
    private List<ClickListener> listeners;

    public TouchImageView2(Context context) {
        super(context);
    }

    public TouchImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void sharedConstructing(Context context) {
        super.sharedConstructing(context);
        // Forward clicks together with the last saved touch location.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TouchImageView2.this.onClick(tx, ty);
            }
        });
    }

    // Remember the location of every touch event for the click handler.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before super so that a click fired while handling this event (the ACTION_UP)
        // reads the location of that same event.
        tx = event.getX();
        ty = event.getY();
        return super.dispatchTouchEvent(event);
    }

    public void addOverlay(Overlay o) {
        if (overlays==null)
            overlays = new ArrayList<>();
        overlays.add(o);
    }

    public void clearOverlays() {
        // Dropping the list stops overlay drawing; the next addOverlay starts a fresh list.
        overlays = null;
    }

    public void addListener(ClickListener l) {
        if (listeners==null)
            listeners = new ArrayList<>();
        listeners.add(l);
    }
    
    protected void onClick(float x, float y) {
        if (listeners != null) {
            PointF p = transformCoordTouchToBitmap(x, y, false);
            for (ClickListener l: listeners) {
                l.onClick(p.x, p.y);
            }
        }
    }

    // Keep a copy of the image matrix values for drawing overlays.
    @Override
    public void setImageMatrix(Matrix matrix) {
        // getValues fills the nine entries in row-major order: mv[0] and mv[4] are the scales,
        // mv[2] and mv[5] the translations.
        matrix.getValues(mv);
        super.setImageMatrix(matrix);
    }

    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        // Apply the zoom and translate to the canvas so that (0, 0)
        // is upper left of image at current zoom/translate.
        if (overlays != null) {
            // Translate first, then scale, so a bitmap point x lands at mv[0]*x + mv[2]. With
            // scale 2 and translation 10, bitmap x 5 draws at 20. Only the scale and translation
            // entries are applied.
            canvas.translate(mv[2], mv[5]);
            canvas.scale(mv[0], mv[4]);
            for (Overlay o:overlays) {
                o.draw(canvas);
            }
        }
    }
}
