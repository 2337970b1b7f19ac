/*
 * A base activity whose onCreate sets up the action bar from small hooks that subclasses override.
 * It asks for the layout first, then shows or hides the bar and decides on the up arrow. The
 * defaults keep the arrow hidden. ParentChecker answers a separate question through hasParent,
 * which looks the listed parent classes up with the package manager and never calls
 * isParentReachable(). Subclass menus pass through onCreateOptionsMenu(MenuInflater, Menu,
 * boolean) so that the base class decides together with the caller's flag.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * then sets up the action bar: shown when isToolbarEnabled(), with an up button on a detail screen
 * whose parent is reachable: one of the other activities named in getParentClassNamesArray(). The
 * up button leads to the parent that the manifest names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to its parent screen.
     */
    public static class ParentChecker {
        /**
         * True when the context is one of these screens and one of its parent class names is an
         * activity of this app other than itself.
         *
         * @param context the screen asking
         * @param style the navigation style the screen was made for ("material"); the app has only
         *              up navigation, so it does not change the answer
         */
        public boolean isAvailable(Context context, String style) {
            // Any Context that is not one of these screens gives false. The answer depends on
            // which activities the manifest declares, not on isParentReachable().
            return (context instanceof AndromoActivity) && ((AndromoActivity) context).hasParent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses look up their views right after this returns, so the layout is set here.
        setContentView();

        // getSupportActionBar() returns null when the theme gives no action bar, and then the bar
        // is neither set up nor hidden.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // isDetailActivity() and isParentReachable() both default to false, so a subclass
                // must override both to get the up arrow.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Shows the string as the title in the action bar.
     */
    void setToolbarTitle(int stringResId) {
        setTitle(getString(stringResId));
    }

    private boolean hasParent() {
        // With the default empty array the loop never runs and the answer is false.
        String[] classNames = getParentClassNamesArray();
        for (int i = 0; i < classNames.length; i++) {
            // A listed name such as "PlayerActivity" becomes the package name followed by
            // ".PlayerActivity".
            String className = getPackageName() + "." + classNames[i];
            Intent intent = new Intent().setClassName(this, className);
            // A screen that lists itself as a parent does not count. resolveActivity() returns
            // null when no such activity is declared.
            if (!className.equals(getClass().getName()) && (getPackageManager().resolveActivity(intent, 0) != null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For the subclasses' onCreateOptionsMenu(Menu): passes the menu on to the activity's own
     * onCreateOptionsMenu, and returns whether the menu is to be shown.
     *
     * @param inflater the inflater the caller used for its items
     * @param menu the options menu
     * @param show true to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Passing false for show hides the menu even when the base class would show it.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Called once a delayed ad may be loaded. No ads are loaded in this app (see AdManager), so
     * nothing calls it and the base does nothing.
     */
    public void onDelayedAdLoad() {
    }

    // Hooks for analytics, toolbar and parent navigation. The analytics values are not sent
    // anywhere.

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // The simple name carries no package: a subclass PlayerActivity reports "PlayerActivity".
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's colour and a colour that stands out on it; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int color, int oppositeColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Simple class names of the parent screens, in the app's package.
     */
    public String[] getParentClassNamesArray() {
        // A new empty array on each call. With it, hasParent finds no parent.
        return new String[0];
    }
}
