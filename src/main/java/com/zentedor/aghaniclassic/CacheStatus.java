/*
 * Saved by constant name inside each parcelled CacheItem, so the names must stay stable.
 */
package com.zentedor.aghaniclassic;

/**
 * The state of one URL's entry in an AudioCache.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
