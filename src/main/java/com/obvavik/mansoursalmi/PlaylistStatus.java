/*
 * Names the stages a playlist manager steps through: loading, expanding and saving, each with its
 * running state and its finished, error or cancelled outcome.
 */
package com.obvavik.mansoursalmi;

/**
 * Status of a playlist manager's last step. The names are stored in shared preferences and sent
 * in the STATUS extra, and read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
