/*
 * Runs an Android service that keeps an in-memory audio cache map, forwards every AudioCache query
 * and update to it, and drives three helper services: FileDownloader, AudioCacheSaver and
 * AudioCacheLoader. Requests arrive as start intents or through the binder. The service starts a
 * helper with an intent and learns the outcome from broadcasts caught by its three nested
 * receivers. Those receivers update item status in the map and re-broadcast AudioCache-level
 * events to clients. Saves and loads are tracked through savingFile/loadingFile and
 * pendingSaveFile/pendingLoadFile, so a load requested while a cache file is current first saves
 * that file and starts once the save reports back.
 */
package com.zentedor.aghaniclassic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Name of the file the saver is writing, or empty. startSave refuses a second request for this
     * same name, and AudioCacheSaverReceiver ignores any result whose FILENAME differs from it.
     */
    String savingFile;
    /**
     * Name of the file the loader is reading, or empty. It plays the same role for loadCache and
     * AudioCacheLoaderReceiver that savingFile plays for saving.
     */
    String loadingFile;
    /**
     * Cache file the current map was loaded from, set on LOADED. requestLoad and onDestroy use it
     * as the file to save back to. Empty means no file has been loaded yet.
     */
    String pendingSaveFile = "";
    /**
     * Load waiting for a save to finish. The saver receiver starts it after SAVED, CANCELLED or
     * ERROR, and it is cleared once started.
     */
    String pendingLoadFile = "";

    /**
     * Set when a save or load starts and cleared when the matching receiver gets a result, or in
     * onCreate and onDestroy.
     */
    boolean saving;
    boolean loading;

    /**
     * Backing map for all forwarding methods. It is replaced by the loader's result on LOADED and
     * set to null in onDestroy, which is why each forwarding method checks for null and returns a
     * neutral default.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * Only stored here; the map itself gets a ServiceCacheCallback in onCreate.
     */
    AudioCacheCallback callback;

    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy, so a non-null field means it is registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Falls back to CacheItem.empty() once the map is gone, for example after onDestroy.
     */
    @Override
    public final CacheItem getCacheItem(String url) {
        if (cache != null) {
            return cache.getCacheItem(url);
        }

       return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }

        return "";
    }

    @Override
    public final void setCallback(AudioCacheCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void setItemValue(String url, int value) {
        if (cache != null) {
            cache.setItemValue(url, value);
        }
    }

    @Override
    public final void setItemState(String url, int value, CacheStatus status) {
        if (cache != null) {
            cache.setItemState(url, value, status);
        }
    }

    @Override
    public final void setStatus(String url, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setFilePath(String url, String filePath) {
        if (cache != null) {
            cache.setFilePath(url, filePath);
        }
    }

    /**
     * Called by FileDownloaderReceiver after it marks the item cached. Clients get the source URL,
     * the local path and the autoplay flag so they can start playback.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FROM_URI", fromUri);
        i.putExtra("com.zentedor.aghaniclassic.extra.TO_PATH" , toPath);
        i.putExtra("com.zentedor.aghaniclassic.extra.AUTOPLAY" , autoplay);
        sendBroadcast(i);
    }

    @Override
    public final void setCached(String url, boolean cached) {
        if (cache != null) {
            cache.setCached(url, cached);
        }
    }

    /**
     * Returns false for a null or empty url, a null map, or unavailable storage. It returns true
     * both when the file is already present, answered at once with ALREADY_IN_CACHE, and when a
     * download has been handed to FileDownloader. So true does not mean the file exists yet; the
     * result of a download arrives later through FileDownloaderReceiver.
     */
    public final boolean requestDownload(String url, boolean overwrite, final boolean autoplay) {
        boolean result = true;

        if (cache != null && url != null && url.length() > 0) {
            // File is already cached and we are not overwriting,
            // Just broadcast ALREADY_IN_CACHE so the client can continue playing if necessary
            if (!overwrite && cache.isCached(url)) {
                // Being marked cached is not enough: the file at the stored path must still exist.
                // If it was removed, control falls through and the file is downloaded again, for
                // example isCached true with the file gone leads to QUEUED and a new download.
                String filePath = cache.getFilePath(url);
                File f = new File(filePath);

                if (f.exists()) {
                    // READY is set before the broadcast so a client reacting to ALREADY_IN_CACHE
                    // sees the item as usable.
                    cache.setStatus(url, CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.zentedor.aghaniclassic.extra.FROM_URI", url);
                    i.putExtra("com.zentedor.aghaniclassic.extra.TO_PATH" , filePath);
                    i.putExtra("com.zentedor.aghaniclassic.extra.AUTOPLAY" , autoplay);
                    sendBroadcast(i);
                    return result;
                }
            }

            boolean storageOK = StorageUtils.isAvailable();

            if (storageOK) {
                // Make sure the cache directory exists before queueing the download
                cache.setStatus(url, CacheStatus.QUEUED);

                // mkdirs returns false when the directory already exists; the result is ignored
                // because an existing directory is fine.
                File cacheDir = new File(cache.getCacheDirPath());

                cacheDir.mkdirs();
                // The path is computed and stored in the entry first, so the TO_PATH extra read
                // back through getFilePath matches what the map records.
                String filePath = cache.computePath(url);
                cache.setFilePath(url, filePath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.zentedor.aghaniclassic.extra.FROM_URI", url);
                intent.putExtra("com.zentedor.aghaniclassic.extra.TO_PATH" , cache.getFilePath(url));
                intent.putExtra("com.zentedor.aghaniclassic.extra.ACCEPT_HEADER" , "audio/*");
                intent.putExtra("com.zentedor.aghaniclassic.extra.AUTOPLAY" , autoplay);
                intent.putExtra("com.zentedor.aghaniclassic.extra.OVERWRITE" , false);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zentedor.aghaniclassic.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent); // results come back as broadcasts
            } else {
                // no storage available
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Uses the same ERROR action as broadcastFileError and broadcastErrorMessage, but with an
     * empty FILE. The loader and saver receivers send it, and FileDownloaderReceiver sends it when
     * the downloader gives no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FILE", "");
        sendBroadcast(i);
    }

    /**
     * Sends the status by its enum name, so a receiver can rebuild it with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String file, CacheStatus status) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.STATUS", status.name());
        i.putExtra("com.zentedor.aghaniclassic.extra.FILE", file);
        sendBroadcast(i);
    }

    /**
     * Forwarded by FileDownloaderReceiver when the downloader reports that a transfer has begun,
     * right after the item's status becomes DOWNLOADING.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FROM_URI", fromUri);
        i.putExtra("com.zentedor.aghaniclassic.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    /**
     * Does nothing for a null or empty path, a null map, or a path equal to savingFile. Otherwise
     * it marks saving and passes the whole map, cast to AudioCacheMap, in the intent. Only an
     * identical path is rejected: a different path starts another save and replaces savingFile,
     * after which the receiver accepts results only for the newer name.
     */
    private void startSave(final String saveFilePath) {
        if (saveFilePath != null && saveFilePath.length() > 0 && cache != null &&
           !saveFilePath.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast throws ClassCastException if cache is ever another AudioCache
            // implementation.
            intent.putExtra("com.zentedor.aghaniclassic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.zentedor.aghaniclassic.extra.FILENAME", saveFilePath);
            saving = true;
            savingFile = saveFilePath;
            startService(intent);
        }
    }

    /**
     * Uses the same guards as startSave, keyed on loadingFile. The loaded map does not come back
     * from this call; AudioCacheLoaderReceiver installs it later on LOADED.
     */
    final void loadCache(final String loadFilePath) {
        if (loadFilePath != null && loadFilePath.length() > 0 && cache != null &&
           !loadFilePath.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zentedor.aghaniclassic.extra.FILENAME", loadFilePath);
            loading = true;
            loadingFile = loadFilePath;
            startService(intent);

            // Loading of the pending file has started, so clear it
            if (loadFilePath.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Orders a load after a save of the current file. For example, with pendingSaveFile "a.dat"
     * and loadPath "b.dat", pendingLoadFile becomes "b.dat" and a.dat is saved. When the saver
     * reports a.dat, loadCache("b.dat") runs. With nothing loaded yet, the load starts at once.
     * Requesting the current file itself loads nothing.
     */
    public final void requestLoad(String loadPath) {
        if (loadPath != null && loadPath.length() > 0) {
            // If there is a current cache file, it is saved first and the load happens once the save has finished
            if (null == pendingSaveFile || pendingSaveFile.length() == 0) {
                loadCache(loadPath);
            } else {
                if (!loadPath.equals(pendingSaveFile)) {
                    pendingLoadFile = loadPath;

                    // Start the save now so the pending load can happen at the end of it
                    startSave(pendingSaveFile);
                } else {
                    // Requested file is already the current cache file
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Used by the loader and saver receivers; the cache file name travels in FILENAME.
     */
    final void broadcastCancelled(String file) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FILENAME", file);
        sendBroadcast(i);
    }

    /**
     * Only an item in DOWNLOADING state gets a cancel request; QUEUED and every other status are
     * left alone. The item's status becomes CANCELLED only later, when FileDownloaderReceiver gets
     * the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {
                CacheStatus status = cache.getStatus(url);

                // Don't care about canceling anything that's complete or still queueing
                if (status != CacheStatus.QUEUED) {
                    if (status == CacheStatus.DOWNLOADING) {
                        // An explicit intent to FileDownloader, built from the application
                        // context; its CANCEL action and FROM_URI name the transfer to stop.
                        Intent cancelIntent = new Intent("com.zentedor.aghaniclassic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.zentedor.aghaniclassic.extra.FROM_URI", url);
                        startService(cancelIntent);
                    }
                }
            }
        }
    }

    /**
     * Returns false unless the map exists, url is non-empty, storage is available and the item is
     * marked cached. Otherwise it returns true, including when the stored path is empty and
     * nothing is done. An existing file is handed to a FileDeleteTask, whose FileDeleteListener
     * gets this service, the url and the path.
     */
    public final boolean deleteCache(String url) {
        boolean result = true;

        if (cache != null && url != null && url.length() > 0 &&
            // For deleting to be valid, the item must be in cache
            StorageUtils.isAvailable() && cache.isCached(url)) {

            final String filePath = cache.getFilePath(url);

            if (filePath != null && filePath.length() > 0) {
                File f = new File(filePath);
                if (f.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteListener(AudioCacheService.this, url, filePath));
                    deleter.execute(filePath);
                 } else {
                    // File doesn't exist so it's deleted logically
                    cache.setCached(url, false);
                    cache.setStatus(url, CacheStatus.READY);
                 }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Sent by AudioCacheSaverReceiver when the saver reports success for savingFile.
     */
    final void broadcastSaved(String file) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FILENAME", file);
        sendBroadcast(i);
    }

    /**
     * Sent once the newly loaded map has replaced the old one and has a callback.
     */
    final void broadcastLoaded(String file) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FILENAME", file);
        sendBroadcast(i);
    }

    /**
     * Carries both the item's URL and the local path it was stored at.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FROM_URI", fromUri);
        i.putExtra("com.zentedor.aghaniclassic.extra.TO_PATH" , toPath);
        sendBroadcast(i);
    }

    /**
     * Uses the same ERROR action with FILE set to the argument; FileDownloaderReceiver passes the
     * downloader's error message here.
     */
    final void broadcastFileError(String file) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FILE", file);
        sendBroadcast(i);
    }

    /**
     * A third ERROR variant with separate ERROR_MESSAGE and FILE extras. Receivers tell the
     * variants apart only by which extras are filled.
     */
    final void broadcastErrorMessage(String errorFrom, String message) {
        Intent i = new Intent();
        i.setAction("com.zentedor.aghaniclassic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.ERROR_MESSAGE", message);
        i.putExtra("com.zentedor.aghaniclassic.extra.FILE", errorFrom);
        sendBroadcast(i);
    }

    @Override
    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }

        return false;
    }

    /**
     * Reports NONE when no map exists, which is the same answer as for an unknown URL only if the
     * map itself returns NONE for one.
     */
    @Override
    public final CacheStatus getStatus(String url) {
        if (cache != null) {
            return cache.getStatus(url);
        }

        return CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }

       return "";
    }

    @Override
    public final String getTempPath(String url) {
        if (cache != null) {
            return cache.getTempPath(url);
        }

        return "";
    }

    @Override
    public final String computePath(String url) {
        if (cache != null) {
            return cache.computePath(url);
        }

        return "";
    }

    @Override
    public final boolean containsItem(String url) {
        if (cache != null) {
            return cache.containsItem(url);
        }

        return false;
    }

    /**
     * Each bind gets a new AudioCacheBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder(this);
    }

    /**
     * The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU)
     * and stops broadcasts from other apps from reaching these receivers. Older versions use the
     * two-argument overload.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Replaces a null or EMPTY map with a fresh one, attaches ServiceCacheCallback, then registers
     * each receiver if it is not already registered. Each filter lists exactly the helper actions
     * its receiver checks for in onReceive.
     */
    @Override
    public void onCreate() {
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setCallback(new ServiceCacheCallback(this));

        // Create File Downloader broadcast receiver
        if (downloaderReceiver == null) {
            // Intent filter for handling messages from file downloader
            IntentFilter filter = new IntentFilter("com.zentedor.aghaniclassic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zentedor.aghaniclassic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zentedor.aghaniclassic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zentedor.aghaniclassic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);

            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Intent filter for handling messages from cache saver
            IntentFilter filter = new IntentFilter("com.zentedor.aghaniclassic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zentedor.aghaniclassic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zentedor.aghaniclassic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);

            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                // Registration is the point where in-flight save and load markers are reset, so a
                // stale savingFile cannot block the first save.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Intent filter for handling messages from cache loader
            IntentFilter filter = new IntentFilter("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);

            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Unregisters the receivers and clears the in-flight markers first, then saves the map to the
     * file it came from, then drops the map. Clearing savingFile before startSave keeps its
     * equality check from skipping the save. The save must come before cache is set to null,
     * because startSave does nothing without a map.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the audio cache back to the file it was loaded from
        startSave(pendingSaveFile);

        if (cache != null) {
            // Detaches the callback so the map no longer calls into the destroyed service.
            cache.setCallback(null);
        }

        cache = null;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond the service being
     * started. SAVE_CACHE and LOAD_CACHE fall back to a fixed file name when FILENAME is missing
     * or empty, and LOAD_CACHE calls loadCache directly, skipping requestLoad's save-first step.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.zentedor.aghaniclassic.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.zentedor.aghaniclassic.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");

            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.zentedor.aghaniclassic_cache.dat";
            }

            startSave(cacheFileName);
        } else if (action.equals("com.zentedor.aghaniclassic.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");

            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.zentedor.aghaniclassic_cache.dat";
            }

            // Try to load audio cache
            loadCache(cacheFileName);
        } else if (action.equals("com.zentedor.aghaniclassic.AudioCache.action.SET_ITEM")) {
            // Ignored here

        } else if (action.equals("com.zentedor.aghaniclassic.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zentedor.aghaniclassic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zentedor.aghaniclassic.extra.AUTOPLAY", false);

            // The boolean result is dropped, so a rejected url or unavailable storage produces no
            // broadcast here.
            requestDownload(url, overwrite, autoplay);
        } else if (action.equals("com.zentedor.aghaniclassic.AudioCache.action.DELETE")) {
            // Try to delete the item and remove its entry from the cache
            String url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles the loader's results only when FILENAME equals loadingFile, so a result from an
     * earlier, superseded load is ignored. Every accepted outcome ends the load and clears loading
     * and loadingFile.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if("com.zentedor.aghaniclassic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FILENAME");
                if(fileName != null && fileName.equals(this.service.loadingFile)) {
                    // The loaded file becomes the one onDestroy and requestLoad will save back to.
                    this.service.pendingSaveFile = fileName;
                    // The map from the intent replaces the old one entirely, so entries held only
                    // in the old map are dropped.
                    this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.zentedor.aghaniclassic.extra.AUDIO_CACHE");
                    if(fileName.equals(this.service.pendingLoadFile)) {
                        this.service.pendingLoadFile = "";
                    }

                    // The freshly delivered map is given a LoaderCacheCallback here, before
                    // clients are told it is loaded.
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

    /**
     * Handles the saver's results only when FILENAME equals savingFile. SAVED, CANCELLED and ERROR
     * each end the save and then start any load queued by requestLoad, so a failed or cancelled
     * save still lets that load go ahead.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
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
                    if(this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
                        // loadCache clears pendingLoadFile itself when it starts. Clearing it here
                        // as well drops the request even when loadCache declines it, for example
                        // because that file is already loading.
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

    /**
     * Tracks the downloader's outcomes for URLs that have an entry in the current map. Broadcasts
     * for other URLs, for example after a load replaced the map, are ignored. The status moves to
     * DOWNLOADING, then to DOWNLOADED with the cached flag set, or to CANCELLED or ERROR.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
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

            // This is a separate if, not an else-if. A DOWNLOADING broadcast therefore also
            // reaches the else branch below, but it matches neither CANCELLED nor ERROR, so
            // nothing more happens.
            if("com.zentedor.aghaniclassic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
                if(url != null && url.length() > 0 && this.service.cache.containsItem(url)) {
                    String toPath = intent.getStringExtra("com.zentedor.aghaniclassic.extra.TO_PATH");
                    // The cached flag is what later makes requestDownload answer ALREADY_IN_CACHE
                    // and allows deleteCache.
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
                        // A cancel only updates the status; no CANCELLED broadcast reaches clients
                        // for downloads.
                        this.service.cache.setStatus(url, CacheStatus.CANCELLED);
                    }
                } else if("com.zentedor.aghaniclassic.FileDownloader.broadcast.ERROR".equals(action)) {
                    url = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
                    if(url != null && url.length() > 0 && this.service.cache.containsItem(url)) {
                        this.service.cache.setStatus(url, CacheStatus.ERROR);
                        errorMessage = intent.getStringExtra("com.zentedor.aghaniclassic.extra.ERROR_MESSAGE");
                        // A non-empty downloader message goes out through broadcastFileError.
                        // Otherwise the generic ERROR with an empty FILE is sent.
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
}
