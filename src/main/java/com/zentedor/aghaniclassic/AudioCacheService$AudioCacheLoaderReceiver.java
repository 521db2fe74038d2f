package com.zentedor.aghaniclassic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. A result whose FILENAME is not the file currently loading is
 * ignored, so stale or repeated broadcasts have no effect.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        if("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFile)) {
                // The loaded file becomes the save-back target used by requestLoad and onDestroy.
                this.service.pendingSaveFile = fileName;
                // The loaded map replaces the current one outright, and entries held only in the
                // previous map are dropped.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.zentedor.aghaniclassic.extra.AUDIO_CACHE");
                if(fileName.equals(this.service.pendingLoadFile)) {
                    this.service.pendingLoadFile = "";
                }

                // The previous callback was set on the replaced map, so the new map needs its own.
                this.service.cache.setCallback(new LoaderCacheCallback(this));
                this.service.broadcastLoaded(fileName);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        } else {
            String cancelledFile;
            if("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                cancelledFile = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
                if(cancelledFile != null && cancelledFile.equals(this.service.loadingFile)) {
                    this.service.broadcastCancelled(cancelledFile);
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            } else if("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
                if(fileName != null && fileName.equals(this.service.loadingFile)) {
                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            }
        }

    }
}
