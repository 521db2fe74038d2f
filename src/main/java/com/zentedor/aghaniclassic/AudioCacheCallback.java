/*
 * statusChanged gets the URL and its new status only when that status differs from the item's old
 * one.
 */
package com.zentedor.aghaniclassic;

/**
 * Told by an AudioCacheMap of each status change of its items.
 */
public interface AudioCacheCallback {
    void statusChanged(String url, CacheStatus status);
}
