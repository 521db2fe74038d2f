/*
 * Holds one URL's file path, cached flag, status and progress value; the fields are
 * package-private so that AudioCacheMap edits them in place. The parcel form is the four fields in
 * constructor order. CREATOR reads them back in that same order, which relies on Java evaluating
 * arguments left to right.
 */
package com.zentedor.aghaniclassic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One URL's entry in an AudioCacheMap.
 */
public class CacheItem implements Parcelable {
    String filePath;
    boolean cached;
    CacheStatus status;
    int value;

    CacheItem(String filePath, boolean cached, CacheStatus status, int value) {
        this.filePath = filePath;
        this.cached = cached;
        this.status = status;
        this.value = value;
    }

    /**
     * The neutral item, given for a URL that the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, CacheStatus.NONE, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeInt(cached ? 1 : 0);
        // Written by name, not ordinal: reordering CacheStatus keeps saved data readable, but
        // renaming a constant makes valueOf throw when the item is read back. status must be
        // non-null here.
        dest.writeString(status.name());
        dest.writeInt(value);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in.readString(), in.readInt() != 0, CacheStatus.valueOf(in.readString()), in.readInt());
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
