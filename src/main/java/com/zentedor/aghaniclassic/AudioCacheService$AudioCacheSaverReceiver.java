package com.zentedor.aghaniclassic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results, but only for savingFile. SAVED, CANCELLED and ERROR each clear
 * the saving state and then start any load queued by requestLoad, so a failed or cancelled save
 * still lets the pending load run.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        if("com.zentedor.aghaniclassic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFile)) {
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                this.service.savingFile = "";
                // The saving state is cleared first. loadCache does not check it, but a
                // requestLoad arriving afterwards would otherwise see a save still in flight.
                if(this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFile);
                    this.service.pendingLoadFile = "";
                }
            }
        } else {
            String cancelledFile;
            if("com.zentedor.aghaniclassic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                cancelledFile = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
                if(cancelledFile != null && cancelledFile.equals(this.service.savingFile)) {
                    this.service.broadcastCancelled(cancelledFile);
                    this.service.saving = false;
                    this.service.savingFile = "";
                    if(this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFile);
                        this.service.pendingLoadFile = "";
                    }
                }
            } else if("com.zentedor.aghaniclassic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
                if(fileName != null && fileName.equals(this.service.savingFile)) {
                    this.service.broadcastError();
                    this.service.saving = false;
                    this.service.savingFile = "";
                    if(this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadFile);
                        this.service.pendingLoadFile = "";
                    }
                }
            }
        }

    }
}
