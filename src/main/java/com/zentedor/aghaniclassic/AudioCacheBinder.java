/*
 * Hands a bound client the AudioCacheService object itself, so its calls go straight to the
 * service; this works only for clients running in the service's own process.
 */
package com.zentedor.aghaniclassic;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind: bound clients reach the service through getService.
 */
public class AudioCacheBinder extends Binder {
    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
