/*
 * Runs on the IntentService worker thread, one request at a time. It reads the whole file into
 * memory, rebuilds the Parcel from those bytes and recreates the map through
 * AudioCacheMap.CREATOR, mirroring what AudioCacheSaver wrote. Any failure, from a missing file to
 * bytes that do not match the expected layout, ends in the same ERROR broadcast. FILENAME is
 * echoed on both outcomes, so a receiver can match the reply to its request.
 */
package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a map written by AudioCacheSaver from the app-private file FILENAME, then broadcasts
 * AudioCacheLoader.broadcast.LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with
 * FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
        Intent broadcast = new Intent("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream in = openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    content.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] bytes = content.toByteArray();
            // unmarshall leaves the read position at the end of the data, so it must be reset to 0
            // before the map is read back.
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            broadcast.putExtra("com.zentedor.aghaniclassic.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast.setAction("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zentedor.aghaniclassic.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
