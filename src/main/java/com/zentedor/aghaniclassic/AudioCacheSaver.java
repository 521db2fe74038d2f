/*
 * Runs on the IntentService worker thread and stores a map in the byte layout that
 * AudioCacheLoader reads: the Parcel written by AudioCacheMap.writeToParcel, marshalled to raw
 * bytes. MODE_PRIVATE replaces any earlier file of the same name. The broadcast action is built
 * from the outcome string, so receivers listen for the SAVED and ERROR variants of one prefix.
 */
package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map, as its Parcel, to the app-private file FILENAME, then broadcasts
 * AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.zentedor.aghaniclassic.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            // A missing AUDIO_CACHE extra leaves map null, so this fails with a RuntimeException,
            // which becomes ERROR.
            map.writeToParcel(parcel, 0);
            OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            // Returns the parcel to the pool on every path; it must not be used afterwards.
            parcel.recycle();
        }
        Intent broadcast = new Intent("com.zentedor.aghaniclassic.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zentedor.aghaniclassic.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
