/*
 * Set on a map rebuilt by AudioCacheLoader. It reaches the service through the receiver's service
 * field and forwards each change the same way ServiceCacheCallback does.
 */
package com.zentedor.aghaniclassic;

/**
 * Sends the status changes of a loaded map to clients as STATUS_CHANGE broadcasts.
 */
public class LoaderCacheCallback implements AudioCacheCallback {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoaderCacheCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void statusChanged(String url, CacheStatus status) {
        receiver.service.broadcastStatusChange(url, status);
    }
}
