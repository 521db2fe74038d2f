/*
 * Runs playlist load, expand and save requests queued to an Android IntentService, handled one at
 * a time on its worker thread, and reports each outcome as a broadcast. All three requests work on
 * one static current playlist: a successful load or expansion replaces it, and a save writes it to
 * a file through a PlaylistFileStore. Each phase is recorded with setStatus, both in a field and
 * in private shared preferences, so the static query methods can read the state from any context
 * without a service instance. A CANCEL request is handled at once on the main thread in
 * onStartCommand. It flags the running loader and expander so the worker can detect the
 * cancellation when its current step returns.
 */
package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66821_PlaylistManager extends IntentService {
    /**
     * Static, so every instance and the static accessors share it, and it outlives a stopped
     * service while the process lives. Only a successful LOAD or EXPAND, or setCurrentPlaylist,
     * replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, so it is volatile.
     * Nothing in this class clears it again for the life of the instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the last value passed to setStatus. Broadcasts read it for their STATUS extra, and
     * onDestroy reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new store is created for each load and each save and replaces the previous one. CANCEL and
     * onDestroy act on whichever store was created last.
     */
    private volatile PlaylistFileStore loader;
    private volatile PlaylistExpander expander;

    public Audio66821_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio66821_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so callers need only a context and
     * get UNKNOWN before any request has run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no STATUS key exists yet. Enum valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.zentedor.aghaniclassic.Audio66821.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field first and then writes the name with commit, which is synchronous. A
     * readStatus call made after this returns therefore already sees the new value.
     */
    private void setStatus(PlaylistStatus state) {
        status = state;
        SharedPreferences sharedPreferences = getSharedPreferences("com.zentedor.aghaniclassic.Audio66821.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", state.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is running or pending and the status is not
        // SAVING, so a store that is writing a file is left to finish. The expander is cancelled
        // whenever it is running or pending.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so CANCEL takes effect
        // even while a long load or expansion is running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super below and later reaches onHandleIntent,
                // which has no CANCEL branch and ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get extra data
                final String playlistFilename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours. A zero or negative value turns
                // off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Process only non-empty requests
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    // Load requested playlist
                    final Playlist loadingPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);

                    // Don't bother processing the result if request was cancelled
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The cancellation check runs after loadPlaylist returns. Any playlist it
                        // loaded is dropped, and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loadingPlaylist != null) {
                        // Process loaded playlist
                        if (loadingPlaylist != null) {
                            // Create an intent to broadcast information regarding the loaded playlist
                            final Intent broadcastIntent = new Intent();

                            // currentPlaylist is replaced before sendBroadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist. The status stays
                            // FRESH as loadPlaylist set it.
                            broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save current playlist
                            currentPlaylist = loadingPlaylist;

                            // Add extra data to broadcast
                            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);

                            // Broadcast playlist information
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Create an intent to broadcast information regarding loading failure
                        final Intent broadcastIntent = new Intent();

                        // The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Add extra data to broadcast
                        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);

                        // Broadcast failure information
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches the store. broadcastError leaves out
                    // FILENAME when it is null but includes an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is persisted before any work starts, so isExpanding and
                // isLoadingOrExpanding report true for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static playlist, so a setCurrentPlaylist call during
                // expansion does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String currentPlaylistId = sourcePlaylist.getId();
                    // Each of the four resource extras defaults to 0 when absent. The value is
                    // passed to getStringArray unchecked.
                    final int filesResourceId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResourceId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test when the flag is true. savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean isSaveAfterExpandingRequested = !"".equals(filename) &&
                            intent.getBooleanExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Don't process the request if it was cancelled
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read. The early return skips the expander check below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else if (sourcePlaylist != null) {
                        // Get application resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so CANCEL or onDestroy can cancel
                            // it during the build. The chain copies the source's description,
                            // times and tracks, then appends tracks from the four parallel arrays.
                            expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] types = resources.getStringArray(typesResourceId);
                                expandedPlaylist = expander.setDescription(sourcePlaylist.getDescription())
                                        .setCreationTime(sourcePlaylist.getCreationTime())
                                        .setModifiedTime(sourcePlaylist.getModifiedTime())
                                        .setTracks(sourcePlaylist.getTracks())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // Check if process was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Checked after build returns. A cancellation that happens during the
                        // build therefore discards the result even though build returned a
                        // playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        // Check if expanding the playlist was a success
                        if (expandedPlaylist != null) {
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // as in LOAD. The broadcast carries its id instead of a filename.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                // Create an intent to broadcast information regarding the expanded playlist
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save current playlist
                                currentPlaylist = expandedPlaylist;

                                // Add extra data to broadcast
                                broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

                                // Broadcast playlist information
                                sendBroadcast(broadcastIntent);
                            }

                            // If needed, save newly expanded playlist to file
                            if (isSaveAfterExpandingRequested) {
                                // The save runs only after the EXPANDED broadcast. The status then
                                // moves on to SAVING and ends at SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // No current playlist exists to expand, so the error broadcast carries neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist also sets SAVING, but setting it here first means onDestroy already
                // spares the store. The playlist is whatever currentPlaylist holds when the
                // request is handled.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Loads synchronously on the worker thread. It returns null when the status ends as STALE,
     * NOT_FOUND or ERROR_LOADING. It also returns null when the store reports cancelled, and in
     * that case the status stays LOADING and the caller's cancellation check reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        // Create a loader instance
        loader = new PlaylistFileStore();

        // Proceed only if loader was successfully created
        if (loader != null) {
            // loadingStarted is taken before load, so the time spent reading the file does not
            // count toward the age.
            try {
                // Track when loading was started
                final long loadingStarted = System.currentTimeMillis();

                // Attempt to load playlist
                loader.load(this, playlistFilename);

                // Proceed only if file was loaded and the loading wasn't cancelled or failed
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check if the last update is too new or too old
                    final long ageMillis = loadingStarted - loader.timestamp;

                    // Only check file age if an age was specified
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // Example: maxAgeMillis 86400000 and timestamp 25 hours before the start
                        // gives ageMillis 90000000, so the file is STALE and is not parsed. A
                        // negative age means a timestamp later than the start, which is also
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Parse loaded data
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    // This is reached only when the store reports a failure without throwing an
                    // exception.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first. Otherwise the compiler rejects it as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The playlist must be non-null and the filename non-null and non-empty. Otherwise isFailed
     * stays true and the method reports ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean isFailed = true;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a loader for saving the playlist
            loader = new PlaylistFileStore(playlistToSave);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // This is cleared only after save returns normally, so every exit through the
                // catch below counts as a failure.
                isFailed = false;
                setStatus(PlaylistStatus.SAVED);

                // Create an intent to broadcast information regarding the saved playlist
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add extra data to broadcast
                broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);

                // Broadcast playlist information
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                // isFailed is still true here, so the check below sets ERROR_SAVING and sends the
                // error broadcast.
                e.printStackTrace();
            }
        }

        if (isFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Always sends the current status under STATUS, so call sites set the error status first.
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        // Create an intent to broadcast information regarding the error
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66821.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extra data to broadcast
        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }

        // Broadcast playlist information
        sendBroadcast(broadcastIntent);
    }
}
