/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, handling
 * one queued intent at a time according to the intent's action. Each step records its progress
 * through setStatus, which keeps the status in a volatile field and in a private SharedPreferences
 * file, so the static readStatus, isLoading, isSaving and isExpanding can query it from any
 * ContextWrapper. A loaded or expanded playlist is held in the static currentPlaylist, which
 * EXPAND and SAVE read back, so a LOAD or a setCurrentPlaylist call must come first. Results go
 * out as broadcasts with the default category, and failures go through broadcastError. A CANCEL
 * intent is caught earlier, in onStartCommand on the main thread, which flags the cancellation,
 * cancels the active store or expander and stops the service.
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

public class Audio66846_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread, and read on
     * the worker thread in onHandleIntent; volatile makes that write visible there. Nothing resets
     * it, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared by every instance in the process;
     * LOAD and EXPAND replace it, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audio66846_PlaylistManager() {
        super("Audio66846_PlaylistManager");
    }

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read this field rather than the preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each load or save replaces it with a new store; onStartCommand and onDestroy read it from
     * the main thread to cancel the task in progress, hence volatile.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Returns a playlist only when it was read and is fresh; every other outcome returns null. A
     * cancelled load returns without setting a status, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        storage = new PlaylistFileStore();

        if (storage == null) {
            return null;
        }

        try {
            // Taken before the read, so the age below is measured from when loading began.
            long currentTimeMillisecs = System.currentTimeMillis();
            storage.load(this, playlistFilename);

            if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (storage.isCancelled() || storage.isFailed()) {
                return null;
            }

            // Age of the stored timestamp in milliseconds. Example: with the 24-hour default of
            // 86400000 and a timestamp 90000000 ms before the start time, the age is 90000000,
            // which is more than 86400000, so the status becomes STALE and null is returned.
            long playlistAge = currentTimeMillisecs - storage.timestamp;
            // A maxAgeMilliSecs of 0 or less turns the age check off. With a positive limit, a
            // negative age, meaning a timestamp later than the start time, also counts as stale.
            if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                //If still here, then playlist was found and is still fresh.
                playlist = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException fileException) {
            // Reached when the file doesn't exist. This catch must come before the IOException
            // catch because FileNotFoundException is its subclass, and the reverse order would not
            // compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component can check progress without a
     * reference to the service. Returns UNKNOWN when the key has never been written. The stored
     * text must be a PlaylistStatus constant name, because valueOf throws IllegalArgumentException
     * for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus, or reads and writes would go to
        // different files.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.zentedor.aghaniclassic.Audio66846.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String strReturnStatus = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(strReturnStatus);
        }

        return returnStatus;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFileStore and announces PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException from save instead
     * ends in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean hadError = false;

        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            hadError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistFileStore(playlist);
            if (storage == null) {
                return;
            } else {
                try {
                    storage.save(this, playlistFilename);
                    // SAVED is set before the broadcast, so receivers that call readStatus see the
                    // finished state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    hadError = true;
                }
            }
        }

        // Single exit for both the rejected-input case and a failed write, so both report
        // ERROR_SAVING the same way.
        if (hadError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Updates the field first and then persists the constant name under STATUS. commit() writes
     * synchronously, so a readStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.zentedor.aghaniclassic.Audio66846.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Created during EXPAND and cancelled from onStartCommand or onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistExpander expander;
    /**
     * Sends the ERROR broadcast carrying the current status name. Callers set the status first
     * because the extra copies whatever the field holds at this moment. The filename and
     * playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.zentedor.aghaniclassic.Audio66846.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            broadcastIntent.putExtra(
                    "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(
                    "com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving treats it the same way, so during an expand
     * both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a write under way is not marked
        // cancelled. In any other status, a pending or running store is set to CANCELLED.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isPending() || storage.isRunning())) {
            storage.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and chooses the work from the
     * action: LOAD, EXPAND, SAVE or CANCEL. A null intent, a null action or any other action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.zentedor.aghaniclassic.Audio66846.PlaylistManager.action.LOAD".equals(action)) {
                // Written first so that isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(
                        "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");

                // Falls back to 86400000 ms when the extra is absent; a caller can pass 0 or less
                // to accept a playlist of any age.
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L /*24 hours*/);

                //Validate parameter before use.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

                    //Check for cancellation or interruption.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation is checked before the playlist, so a cancelled load reports
                        // CANCELLED_LOADING through ERROR even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.zentedor.aghaniclassic.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra gives the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.zentedor.aghaniclassic.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds the status that loadPlaylist last set.
                            broadcastIntent.putExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.zentedor.aghaniclassic.Audio66846.PlaylistManager.action.EXPAND".equals(action)) {
                boolean hadError = false;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field of the same name for the rest of the branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;

                // With no current playlist there is nothing to extend, and ERROR_EXPANDING is
                // reported at the end of the branch.
                if (currentPlaylist == null) {
                    hadError = true;
                } else {
                    currentPlaylistId = currentPlaylist.getId();
                    // Each id must name a string-array resource. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id it can't find;
                    // nothing here catches that exception.
                    int fileUrlArrayId = intent.getIntExtra(
                            "com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleArrayId = intent.getIntExtra(
                            "com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionArrayId = intent.getIntExtra(
                            "com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeArrayId = intent.getIntExtra(
                            "com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                    // An empty filename turns the save off. A missing (null) filename still reads
                    // the flag, and if the flag is true, savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before this point returns early with
                    // CANCELLED_EXPANDING and skips the hadError report below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, copies
                            // its tracks, title, description and category, then passes the four
                            // resource arrays to addTracks; build() returns the playlist that
                            // replaces currentPlaylist.
                            expander = new PlaylistExpander(
                                    currentPlaylist.getId(), currentPlaylist.getTitle());
                            if (expander != null) {
                                String[] fileUrls = res.getStringArray(fileUrlArrayId);
                                String[] titles = res.getStringArray(titleArrayId);
                                String[] descriptions = res.getStringArray(descriptionArrayId);
                                String[] trackTypes = res.getStringArray(trackTypeArrayId);

                                playlist = expander.setTracks(currentPlaylist.getTracks())
                                        .setTitle(currentPlaylist.getTitle())
                                        .setDescription(currentPlaylist.getDescription())
                                        .setCategory(currentPlaylist.getCategory())
                                        .addTracks(fileUrls, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    //Check for cancellation or interruption.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist == null) {
                        hadError = true;
                    } else {
                        // Set before the broadcast, so receivers checking readStatus see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.zentedor.aghaniclassic.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified with the class name because the local currentPlaylist
                            // shadows the static field. An unqualified assignment would change
                            // only the local, and later SAVE intents would still see the old
                            // playlist.
                            Audio66846_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, and its own outcome, SAVED or
                        // ERROR_SAVING, then replaces EXPANDED as the stored status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }

                if (hadError) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.zentedor.aghaniclassic.Audio66846.PlaylistManager.action.SAVE".equals(action)) {
                // If savePlaylist rejects its input, the status moves straight from this SAVING to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME"));
            } else if ("com.zentedor.aghaniclassic.Audio66846.PlaylistManager.action.CANCEL".equals(action)) {
                //Nothing to do here.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent joins the worker queue, so
     * a CANCEL can interrupt work already under way instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.zentedor.aghaniclassic.Audio66846.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                // Marks the store of the current load or save as cancelled; the load path checks
                // it through isCancelled.
                storage.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service, which leads to onDestroy. super.onStartCommand is still called
            // below, so the CANCEL intent is queued like any other.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
