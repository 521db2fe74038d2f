/*
 * Stored by constant name, so renaming a constant breaks values already saved, while adding or
 * reordering constants does not.
 */
package com.zentedor.aghaniclassic;

/**
 * The state of a playlist manager, stored by name in its preferences and sent as the STATUS extra.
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
