/*
 * Holds every URL's CacheItem in one HashMap and names the files that hold each URL's audio under
 * one directory. Writes go through item(), which creates a missing entry, while reads go through
 * getCacheItem(), which never adds one, so only a setter makes containsItem true. setStatus alone
 * reports to the callback, and only on a real change. The map is parcelled as the directory, a
 * count and key/item pairs, which is how AudioCacheSaver and AudioCacheLoader store and restore
 * it.
 */
package com.zentedor.aghaniclassic;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The AudioCache itself: a map of URL to CacheItem, and the cache directory. A setter creates the
 * item of an unknown URL; a getter of an unknown URL gives the neutral values of CacheItem.empty().
 * The callback is told of each status change and is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /** A shared empty map, replaced by AudioCacheService.onCreate. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final String cacheDir;
    /**
     * A map rebuilt by CREATOR starts with no callback, so its changes go unreported until
     * setCallback is called.
     */
    private AudioCacheCallback callback;

    public AudioCacheMap() {
        // The directory is resolved once, at construction, under the external storage root.
        this(new File(Environment.getExternalStorageDirectory(), "com.zentedor.aghaniclassic/audio").getPath());
    }

    AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * A new entry starts as CacheItem.empty() with status NONE, so setStatus(url, NONE) on an
     * unknown URL stores the entry without calling the callback.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets a fresh empty item that is not stored, so changing that item leaves
        // the map untouched.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setCallback(AudioCacheCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setItemValue(String url, int value) {
        item(url).value = value;
    }

    @Override
    public void setItemState(String url, int value, CacheStatus status) {
        // The value is set before the status, so a callback that reads the item already sees the
        // new value.
        setItemValue(url, value);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        CacheItem item = item(url);
        // Same-status calls are dropped: setting DOWNLOADING twice reports it once.
        if (item.status != status) {
            item.status = status;
            if (callback != null) {
                callback.statusChanged(url, status);
            }
        }
    }

    @Override
    public void setFilePath(String url, String filePath) {
        item(url).filePath = filePath;
    }

    @Override
    public void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    @Override
    public boolean isCached(String url) {
        return getCacheItem(url).cached;
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getCacheItem(url).status;
    }

    @Override
    public String getFilePath(String url) {
        return getCacheItem(url).filePath;
    }

    @Override
    public String getTempPath(String url) {
        // Example: a computePath result ending in "name.mp3" gives "name.mp3.part" in the same
        // directory.
        return FileDownloader.tempPath(computePath(url));
    }

    /**
     * A file in the cache directory, named by a UUID made from the URL and keeping its extension.
     */
    @Override
    public String computePath(String url) {
        // When the URL shows no extension this is empty, and the file name is the bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // nameUUIDFromBytes hashes the URL's bytes, so the same URL always maps to the same file
        // name, and the path can be recomputed without being stored.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(cacheDir, extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match CREATOR: directory, entry count, then each key followed by its
        // item's own fields.
        dest.writeString(cacheDir);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // Reads exactly the count written. Entries go straight into items, bypassing
            // setStatus, so no callback fires while the map is rebuilt.
            for (int n = in.readInt(); n > 0; n--) {
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
