/*
 * Static helpers that read the screen size and theme values from a Context's resources and theme.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen size and theme look-ups.
 */
public class DisplayUtils {

    /**
     * True for a large or extra large screen.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, and the sizes rise from small to extra large, so >=
        // LARGE accepts both large and extra large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The resource id that the theme attribute holds, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value before
        // resourceId is read.
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // Views inflated or styled through the returned context use the given theme on top of the
        // base context.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour; white when the theme has none.
     */
    public static int getForegroundColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Index 0 is the only attribute requested.
        int color = a.getColor(0, Color.WHITE);
        // Returns the TypedArray for reuse; it must not be read after recycle.
        a.recycle();
        return color;
    }
}
