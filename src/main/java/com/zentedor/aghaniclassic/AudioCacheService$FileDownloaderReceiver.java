package com.zentedor.aghaniclassic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status and rebroadcasts them to clients. Only URLs
 * already present in the cache map are touched, and results for unknown items are dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String url;
        if("com.zentedor.aghaniclassic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
            if(url != null && url.length() > 0 && this.service.cache.containsItem(url)) {
                String toPath = intent.getStringExtra("com.zentedor.aghaniclassic.extra.TO_PATH");
                this.service.cache.setStatus(url, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(url, toPath);
            }
        }

        // This is a separate if, not an else-if. A DOWNLOADING action also reaches this chain but
        // matches none of its branches.
        if("com.zentedor.aghaniclassic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
            if(url != null && url.length() > 0 && this.service.cache.containsItem(url)) {
                String toPath = intent.getStringExtra("com.zentedor.aghaniclassic.extra.TO_PATH");
                // Marking the item cached is what lets a later requestDownload without overwrite
                // take the ALREADY_IN_CACHE shortcut.
                this.service.cache.setCached(url, true);
                this.service.cache.setStatus(url, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.zentedor.aghaniclassic.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(url, toPath, autoplay);
            }
        } else {
            String errorMessage;
            if("com.zentedor.aghaniclassic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
                if(url != null && url.length() > 0 && this.service.cache.containsItem(url)) {
                    // A cancelled download only updates the item status, and no client broadcast
                    // is sent.
                    this.service.cache.setStatus(url, CacheStatus.CANCELLED);
                }
            } else if("com.zentedor.aghaniclassic.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
                if(url != null && url.length() > 0 && this.service.cache.containsItem(url)) {
                    this.service.cache.setStatus(url, CacheStatus.ERROR);
                    // A non-empty ERROR_MESSAGE is passed to broadcastFileError, which sends it as
                    // the FILE extra. Otherwise ERROR goes out with an empty FILE.
                    errorMessage = intent.getStringExtra("com.zentedor.aghaniclassic.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        this.service.broadcastFileError(errorMessage);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }
        }

    }
}
