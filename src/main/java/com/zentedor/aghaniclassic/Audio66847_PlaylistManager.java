/*
 * Handles playlist loading, expansion and saving on an IntentService worker thread, processing one
 * queued intent at a time and choosing the work from its action. Progress goes through setStatus
 * into a volatile field and a private SharedPreferences file, which lets the static readStatus and
 * its is* helpers report the state from any ContextWrapper. The static currentPlaylist holds the
 * result of LOAD or EXPAND and is what EXPAND and SAVE start from, so a LOAD or a
 * setCurrentPlaylist call has to happen first. Outcomes are broadcast with the default category,
 * and failures go through broadcastError. CANCEL is acted on in onStartCommand on the main thread,
 * which sets the flag, cancels the store or expander and stops the service.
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

public class Audio66847_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read by the worker thread, so it is
     * volatile. Once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * The last status given to setStatus; the error and not-loaded broadcasts copy their STATUS
     * extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static and shared across instances in the process. LOAD and EXPAND assign it, and EXPAND and
     * SAVE start from it.
     */
    private static Playlist currentPlaylist;

    public Audio66847_PlaylistManager() {
        super("Audio66847_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaced on every load and save. Main-thread code in onStartCommand and onDestroy reaches it
     * to cancel, which is why it is volatile.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Gives back a playlist only when it was read and is within the age limit; otherwise returns
     * null. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        storage = new PlaylistFileStore();

        if (storage == null) {
            return null;
        }

        try {
            // Captured before reading, so the age is measured from the start of the load.
            long currentTimeMillisecs = System.currentTimeMillis();
            storage.load(this, playlistFilename);

            if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (storage.isCancelled() || storage.isFailed()) {
                return null;
            }

            // Example: a limit of 86400000 and a timestamp saved 100000000 ms before the start
            // time give an age of 100000000, which is above the limit, so the result is STALE and
            // no playlist is built.
            long playlistAge = currentTimeMillisecs - storage.timestamp;
            // A limit of 0 or below skips the age test entirely. With a positive limit, a
            // timestamp later than the start time gives a negative age and is also treated as
            // stale.
            if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                //If still here, then playlist was found and is still fresh.
                playlist = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException fileException) {
            // The missing-file case. It is caught ahead of IOException, its superclass; the
            // opposite order would fail to compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. Otherwise the text must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException for anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as setStatus so both sides share one file.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.zentedor.aghaniclassic.Audio66847.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String strReturnStatus = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            returnStatus = PlaylistStatus.valueOf(strReturnStatus);
        }

        return returnStatus;
    }

    /**
     * Lets a caller provide the playlist for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Persists the playlist through a fresh PlaylistFileStore and broadcasts PLAYLIST_SAVED with
     * the filename. Rejected input (a null playlist, or a null or empty name) and an IOException
     * from save both end in ERROR_SAVING with an ERROR broadcast.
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
                    // Stored ahead of the broadcast, so receivers that query readStatus already
                    // see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.zentedor.aghaniclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    hadError = true;
                }
            }
        }

        // Both failure paths meet here and report in the same way.
        if (hadError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Sets the in-memory field, then stores the constant name under STATUS. commit() is
     * synchronous, so readStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.zentedor.aghaniclassic.Audio66847.PlaylistManager",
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
     * Assigned while expanding and cancelled from main-thread callbacks, hence volatile.
     */
    private volatile PlaylistExpander expander;
    /**
     * Broadcasts ERROR with the status field's current name, so callers change the status before
     * calling. The filename and playlist-id extras appear only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.zentedor.aghaniclassic.Audio66847.PlaylistManager.broadcast.ERROR");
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
     * Returns true for EXPANDING as well as LOADING. isSaving also includes EXPANDING, so during
     * an expand both checks are true.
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
        // A store is left running while the status is SAVING, so a write in progress is not
        // flagged cancelled. Under any other status, a pending or running store is set to
        // CANCELLED.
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
     * Worker-thread entry point, called once per queued intent. It branches on LOAD, EXPAND, SAVE
     * and CANCEL, and does nothing for a null intent or any other action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.zentedor.aghaniclassic.Audio66847.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded first so that isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(
                        "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");

                // Uses 86400000 ms when the caller gives no limit; 0 or below means any age is
                // accepted.
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L /*24 hours*/);

                //Validate parameter before use.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    // Returns null for a stale, missing, failed or cancelled load; the status
                    // field tells these cases apart.
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

                    //Check for cancellation or interruption.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // The cancel test comes first, so even a playlist that was read is
                        // discarded and reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.zentedor.aghaniclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast, so getCurrentPlaylist already
                                // returns it when receivers react.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Receivers learn the cause from the status extra: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.zentedor.aghaniclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds the value loadPlaylist set last.
                            broadcastIntent.putExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.zentedor.aghaniclassic.Audio66847.PlaylistManager.action.EXPAND".equals(action)) {
                boolean hadError = false;
                // Set at the start so isExpanding, isLoading and isSaving all report true while
                // this branch runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Shadows the static currentPlaylist inside this branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;

                // Nothing to expand without a current playlist; the ERROR_EXPANDING report happens
                // after the branch.
                if (currentPlaylist == null) {
                    hadError = true;
                } else {
                    currentPlaylistId = currentPlaylist.getId();
                    // These ids must name string-array resources. An absent extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for an unknown id; that
                    // exception isn't caught in this method.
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
                    // An empty filename disables saving. A null filename still reads the flag, and
                    // a true flag then leads savePlaylist to reject the name with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // An earlier cancel exits here with CANCELLED_EXPANDING, before any resources
                    // are read, and skips the hadError report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Seeded with the current id and title. The chain copies the existing
                            // tracks, title, description and category, hands the four arrays to
                            // addTracks, and build() produces the new playlist.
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
                        // Recorded before the broadcast, so receivers querying the status see
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.zentedor.aghaniclassic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The class name is needed because the local currentPlaylist shadows
                            // the static field. Without it only the local would change, and a
                            // later SAVE would still write the old playlist.
                            Audio66847_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; the save's SAVED or ERROR_SAVING then
                        // becomes the stored status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }

                if (hadError) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.zentedor.aghaniclassic.Audio66847.PlaylistManager.action.SAVE".equals(action)) {
                // If savePlaylist rejects the playlist or filename, the status goes straight from
                // SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME"));
            } else if ("com.zentedor.aghaniclassic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
                //Nothing to do here.
            }
        }
    }

    /**
     * Called on the main thread for every incoming intent before it is queued, so a CANCEL takes
     * effect at once instead of waiting behind the work it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.zentedor.aghaniclassic.Audio66847.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            // Flags whichever store the latest load or save created; the load path reads this
            // through isCancelled.
            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy. The CANCEL intent still goes to
            // super.onStartCommand below and is queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
