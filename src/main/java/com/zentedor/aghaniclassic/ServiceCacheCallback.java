/*
 * Set on the service's own map so that each real status change reaches clients; it runs on
 * whichever thread called setStatus.
 */
package com.zentedor.aghaniclassic;

/**
 * Sends the status changes of the service's own map to clients as STATUS_CHANGE broadcasts.
 */
public class ServiceCacheCallback implements AudioCacheCallback {
    final AudioCacheService service;

    public ServiceCacheCallback(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void statusChanged(String url, CacheStatus status) {
        service.broadcastStatusChange(url, status);
    }
}
