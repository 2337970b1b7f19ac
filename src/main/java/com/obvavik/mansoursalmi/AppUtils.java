/*
 * Two look-ups between a screen's class and its position in R.array.activity_000_classes. One
 * finds a class's index in that list; the other turns an index into a user-visible label. The list
 * holds simple names, so both methods put the package name and a dot in front before they compare
 * or resolve anything. Both fall back quietly: the first to -1, the second to the app's label.
 */
package com.obvavik.mansoursalmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Look-ups in the app's list of screens (R.array.activity_000_classes, simple class names in the
 * app's package). A source id is an index in that list.
 */
public class AppUtils {

    /**
     * The index of the context's own class in the list, or -1 when it is not listed.
     */
    public static int getDefaultSourceId(Context context) {
        String[] classNameArray = context.getResources().getStringArray(R.array.activity_000_classes);
        String packagePrefix = context.getPackageName() + ".";
        for (int i = 0; i < classNameArray.length; i++) {
            // The names are compared in full, so a class outside the app's package never matches a
            // listed name.
            if (context.getClass().getName().equals(packagePrefix + classNameArray[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The label of the screen with this source id, or the app's label when the id is not in the
     * list or the screen has no label.
     */
    public static String getSourceName(Context context, int sourceId) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNameArray = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative id, such as the -1 that getDefaultSourceId returns, skips the look-up and
        // goes straight to the app's label.
        if ((sourceId >= 0) && (sourceId < classNameArray.length)) {
            // The component name is built the same way that getDefaultSourceId matches: the
            // package name, a dot, then the listed simple name.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNameArray[sourceId]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: the app's label is used
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
