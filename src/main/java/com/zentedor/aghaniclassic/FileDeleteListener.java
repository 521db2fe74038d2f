/*
 * Runs on the main thread, called from FileDeleteTask.onPostExecute, and uses the service, URL and
 * path fixed at construction.
 */
package com.zentedor.aghaniclassic;

/**
 * Takes the outcome of a FileDeleteTask for one cache item: a deleted file leaves the item not
 * cached and READY, and clients get DELETED; otherwise they get an ERROR naming the path.
 */
public class FileDeleteListener {
    private final AudioCacheService service;
    private final String url;
    private final String path;

    public FileDeleteListener(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The cached flag is cleared before the status changes, so anyone told of READY
            // already sees the item as not cached.
            service.setCached(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else {
            service.broadcastErrorMessage(path, "Could not delete " + path);
        }
    }
}
