/*
 * The calls that AudioCacheMap answers: a per-URL record of download status, progress value, file
 * path and cached flag, plus where a URL's finished file and its partial download go.
 */
package com.zentedor.aghaniclassic;

/**
 * A map from audio URLs to their cache items, and the directory that holds the cached files.
 */
public interface AudioCache {
    CacheItem getCacheItem(String url);

    String getCacheDirPath();

    void setCallback(AudioCacheCallback callback);

    void setItemValue(String url, int value);

    void setItemState(String url, int value, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    void setFilePath(String url, String filePath);

    void setCached(String url, boolean cached);

    boolean isCached(String url);

    CacheStatus getStatus(String url);

    String getFilePath(String url);

    /**
     * The file a download writes into before it is renamed to the path that computePath gives.
     */
    String getTempPath(String url);

    String computePath(String url);

    boolean containsItem(String url);
}
