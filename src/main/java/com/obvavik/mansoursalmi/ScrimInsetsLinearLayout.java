/*
 * LinearLayout counterpart of the frame version: paints the insetForeground scrim over the four
 * system-window inset bands after the children draw. fitSystemWindows copies the insets, enables
 * drawing only when a scrim exists, and posts a redraw for the next animation frame. The
 * drawable's callback is set on attach and cleared on detach.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws a scrim drawable over the system window insets (top, left, bottom and right).
 *
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Rect scrimBounds = new Rect();
    /**
     * Stays null until fitSystemWindows runs, and draw checks for this before painting.
     */
    private Rect insets;
    private Drawable scrim;
    private ScrimInsetsLinearLayout.OnInsetsCallback insetsCallback;

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    /**
     * read attributes
     *
     * @param context  context
     * @param attrs    attributes
     * @param defStyle default style
     */

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the attribute from the ScrimInsetsFrameLayout styleable, so all three scrim
        // layouts share one XML attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // The scrim drawable stays null if not set.
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Drawing stays disabled until fitSystemWindows supplies insets and finds a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bands are drawn after the children so that they cover them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int saveCount = canvas.save();

            // Translating by the scroll offsets pins the bands to the visible edges of scrolled
            // content.
            canvas.translate(getScrollX(), getScrollY());

            // The bands are drawn in order top, bottom, left, right, with the sides clipped
            // between top and bottom. For example, at 720x1280 with left 48 and top 24: the left
            // band is 0,24-48,1280 when bottom is 0.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the Rect so the stored insets do not change with the caller's object.
        this.insets = new Rect(insets);

        setWillNotDraw(scrim == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            // Clearing the callback here pairs with setting it in onAttachedToWindow.
            scrim.setCallback(null);
        }
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
