/*
 * Only MEDIA_MOUNTED counts as available; a read-only mount or missing storage is reported as
 * unavailable.
 */
package com.zentedor.aghaniclassic;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache.
 */
public class StorageUtils {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
