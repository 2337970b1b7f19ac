/*
 * Two callback interfaces keyed by a row position: one for taps, one for filling that row's
 * context menu.
 */
package com.obvavik.mansoursalmi;

import android.view.ContextMenu;

/**
 * Listeners for the rows of a list.
 */
public class ListListeners {

    /**
     * Gets a tap on a row.
     */
    public interface ItemClickListener {
        void onListItemClicked(int position);
    }

    /**
     * Fills the context menu of a row.
     */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }
}
