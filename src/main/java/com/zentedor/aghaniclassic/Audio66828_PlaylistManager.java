/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: LOAD reads
 * a saved playlist from a file and checks its age, EXPAND adds tracks from string-array resources
 * to the in-memory playlist, and SAVE writes that playlist to a file. Results go out as broadcasts
 * with the default category, while the playlist itself is shared through a static field that
 * getPlaylist and setPlaylist also reach. Every status change is written to private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. A CANCEL request is caught in onStartCommand on the main thread, which marks the
 * current file store and expander cancelled and stops the service.
 */
package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends IntentService, so onHandleIntent runs on one background thread and the service stops
 * itself once its queue of start intents is empty.
 */
public class Audio66828_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives any one service instance; EXPAND and SAVE work on it, and
     * LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    // Set once a cancel request arrives; stops loading and expansion of the playlist.
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts take their STATUS extra
     * from here, and onDestroy checks it so a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistFileStore playlistStorage; // Used to load (from file) and save (to file) the playlist.
    private volatile PlaylistExpander playlistExpander; // Builds the expanded playlist.

    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public Audio66828_PlaylistManager() {
        super("Audio66828_PlaylistManager");
    }

    /**
     * Returns the playlist last loaded, expanded or set, or null if none; receivers of
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED fetch the result through this.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
     * every other path returns null and leaves the reason in the status. If the store reports
     * cancelled, no status is set here and the caller turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field before loading so a CANCEL in onStartCommand, or onDestroy, can
        // mark this store cancelled mid-load.
        playlistStorage = new PlaylistFileStore();
        if (playlistStorage != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long timestamp = playlistStorage.timestamp;

                    // A playlist older than maxAge is stale; a maxAge of zero or less disables the check.
                    long age = now - timestamp;
                    // With the default maxAge of 86400000 ms, a file stamped 90000000 ms ago gives
                    // age 90000000 > 86400000, so STALE and a null result; a stamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // toPlaylist is reached only for a fresh file, so a stale file never
                        // becomes a Playlist object.
                        playlist = playlistStorage.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status through any ContextWrapper, so code outside the service can poll
     * it; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.zentedor.aghaniclassic.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name, so only setStatus should write this key.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null name fails at once with ERROR_SAVING and an ERROR
        // broadcast, without creating a store.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the load store in the field, so a cancel or onDestroy now sees the save store;
        // onDestroy leaves it alone while status is SAVING.
        playlistStorage = new PlaylistFileStore(playlist);
        try {
            playlistStorage.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that polls the status already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent playlistIntent = new Intent();
            playlistIntent.setAction("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(playlistIntent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called on every state change; updates the volatile field and the shared-preferences copy
     * under the key STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the playlist status to shared preferences.
        SharedPreferences prefs =
                getSharedPreferences("com.zentedor.aghaniclassic.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status first because the STATUS extra is read from the field;
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so this is true from the start of a LOAD or EXPAND until
     * another status replaces it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING; SAVED or any error status makes it false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store still pending or running is marked cancelled unless the status is SAVING, so a
        // write in progress is not cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = TaskState.CANCELLED;
        }

        // The expander is cancelled whatever the status; the EXPAND branch then reports
        // CANCELLED_EXPANDING when it checks isCancelled.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action is compared by calling equals on the constant, so a null action matches
            // no branch and the intent is ignored.
            if ("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                // A missing MAX_AGE_MILLISECS extra defaults to 86400000 ms, which is 24 hours;
                // passing zero or less turns the age check off.
                long maxAge = intent.getLongExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the load result: even a loaded playlist is dropped
                    // and CANCELLED_LOADING is sent. The expander test also catches one left from
                    // an earlier EXPAND on this instance.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist is handed over through the static member.
                                Audio66828_PlaylistManager.currentPlaylist = playlist;
                                // The static field is set before the broadcast goes out, so a
                                // receiver calling getPlaylist finds it; only the file name
                                // travels in the intent.
                                playlistIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(playlistIntent);
                            }
                        } else {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist goes out in the STATUS extra so
                            // receivers can tell why nothing was loaded.
                            playlistIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
                            playlistIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(playlistIntent);
                        }
                    }
                }
            } else if ("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist already in the static field, so it has to follow a
                // successful LOAD or a setPlaylist call; with none, ERROR_EXPANDING is broadcast.
                Playlist playlist = Audio66828_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    final int filesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int fileTypesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                    boolean saveExpanded = false;
                    // A null filename passes this test, since equals on null is false; if a save
                    // is then requested, savePlaylist rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpanded = intent.getBooleanExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived earlier ends the request here with CANCELLED_EXPANDING
                    // and leaves the static playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new expander is made for each EXPAND and kept in the field so
                                // onStartCommand and onDestroy can cancel it while build runs.
                                playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                                if (playlistExpander != null) {
                                    String filesStrs[] = res.getStringArray(filesResId);
                                    String titles[] = res.getStringArray(titlesResId);
                                    String descriptions[] = res.getStringArray(descriptionsResId);
                                    String trackTypes[] = res.getStringArray(fileTypesResId);

                                    // The expander takes the current playlist's title,
                                    // description, category and tracks, then the four resource
                                    // arrays through addTracks, before build returns the new
                                    // playlist.
                                    playlist = playlistExpander
                                            .setTitle(playlist.getTitle())
                                            .setDescription(playlist.getDescription())
                                            .setCategory(playlist.getCategory())
                                            .setTracks(playlist.getTracks())
                                            .addTracks(filesStrs, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // A cancel during build is tested before the null check, so it is reported as
                    // CANCELLED_EXPANDING even if build returned nothing.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the static one before the broadcast,
                            // which carries only its id.
                            Audio66828_PlaylistManager.currentPlaylist = playlist;
                            playlistIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            sendBroadcast(playlistIntent);
                        }

                        // The save runs in the same request after the EXPANDED broadcast, so the
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless the input check there
                // fails first with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio66828_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME"));
            } else if ("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so CANCEL takes effect here instead of waiting its turn in the queue.
        if (intent != null) {

            final String action = intent.getAction();
            if ("com.zentedor.aghaniclassic.Audio66828.PlaylistManager.action.CANCEL".equals(action)) {
                // Volatile flag read by the worker in the LOAD and EXPAND branches; nothing on
                // this instance clears it.
                cancelled = true;

                if (playlistStorage != null) {
                    playlistStorage.state = TaskState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service; its onDestroy repeats the cancel on any store or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass; the matching branch in
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
