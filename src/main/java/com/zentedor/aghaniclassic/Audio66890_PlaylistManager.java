/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file through
 * PlaylistFileStore and rejects it when it is older than a maximum age, EXPAND merges the current
 * playlist with string-array resources through PlaylistExpander, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static helpers can report progress without holding the service.
 * Results leave only by broadcasts: one action per success and a shared ERROR action that carries
 * the status name. The static currentPlaylist links the jobs, because EXPAND and SAVE work on
 * whatever LOAD, EXPAND or setCurrentPlaylist last installed. A CANCEL intent is caught in
 * onStartCommand on the main thread, which marks the running store and expander so that
 * onHandleIntent sees it when the current step returns.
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
 * An {@link IntentService} subclass that manages playlists.
 */
public class Audio66890_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and kept after the service stops; replaced only by a
     * successful LOAD or EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFileStore store;
    /**
     * Replaced by each EXPAND; onStartCommand and onDestroy cancel whichever instance is held at
     * the time.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the shared reference itself; it is null until something is loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * @param playlistFileName Name of the playlist file
     * @param staleAfterMilliseconds 1k milliseconds  = 1 second, zero or less for no age limit
     */
    private Playlist loadPlaylist(String playlistFileName, long staleAfterMilliseconds) {
        // Returns a playlist only when the file loads, is not cancelled and is young enough.
        // Otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
        // ERROR_LOADING, or, on cancellation, leaves the LOADING status the caller set.
        Playlist result = null;

        // A new store for each call, so a CANCEL arriving now marks this load and not an earlier
        // save.
        store = new PlaylistFileStore();

        if (null != store) {
            try {
                // The time is read before load, so time spent loading does not add to the age. For
                // example, with a limit of 86400000 and a file written 90000000 ms earlier, the
                // age exceeds the limit and the result is STALE.
                long now = System.currentTimeMillis();
                store.load(this, playlistFileName);

                // A store can fail without throwing; that case is reported as ERROR_LOADING, just
                // like an IOException.
                if ( store.isFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A CANCEL handled in onStartCommand can mark the store while load runs. Status is
                // then left as the caller set it.
                if ( store.isCancelled() || store.isFailed() ) {
                    return result;
                }

                long fileTime = store.timestamp;

                // A timestamp later than now gives a negative age, which also counts as stale.
                long age = now - fileTime;
                // A limit of zero or less skips the whole test. With a limit of 3600000, an age of
                // 4000000 gives STALE and an age of 1000 passes.
                if ( staleAfterMilliseconds > 0 && (age < 0 || age > staleAfterMilliseconds) ) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = store.toPlaylist(Audio66890_PlaylistManager.this);
                // FRESH is set only after toPlaylist returns without throwing.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // This handler comes before the IOException handler because FileNotFoundException
                // is its subclass; in the other order the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // General I/O failures are logged and then reported the same way as a failed
                // store.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Reads the status last written by setStatus in any instance and returns UNKNOWN when
        // nothing is stored yet. setStatus stores name(), so valueOf maps the text back to the
        // same constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctx.getSharedPreferences("com.zentedor.aghaniclassic.Audio66890.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPref) {
            if (sharedPref.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Lets other code install the playlist that EXPAND and SAVE will use, replacing any loaded
     * one.
     */
    static void setCurrentPlaylist(Playlist playlistToSetAsCurrent) {
        currentPlaylist = playlistToSetAsCurrent;
    }

    private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
        // Used by SAVE, and by EXPAND when saving is requested. A null playlist or a null or empty
        // name fails at once with ERROR_SAVING and an ERROR broadcast, which carries the name only
        // if it is non-null.
        if (null == playlistToSave || null == playlistFileName || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // Set again here because EXPAND calls this method directly and its status would otherwise
        // still read EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // The field is replaced, so a later CANCEL or onDestroy acts on this save's store;
        // onDestroy leaves it alone while status is SAVING.
        store = new PlaylistFileStore(playlistToSave);

        if (null == store) {
            return;
        }

        try {
            store.save(Audio66890_PlaylistManager.this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);

            Audio66890_PlaylistManager.this.sendBroadcast(broadcastIntent);
            // Returning here leaves the error tail below for the IOException path only.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first and then persisted with commit, which writes synchronously,
        // so readStatus sees the new value as soon as this returns. Callers set status before
        // calling broadcastError, because it reads the field.
        status = newStatus;
        SharedPreferences sharedPref = this.getSharedPreferences("com.zentedor.aghaniclassic.Audio66890.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String expandedPlaylistId) {
        // Error during load, save, or expand
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
        if (null != playlistFileName) {
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (null != expandedPlaylistId) {
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
        }

        Audio66890_PlaylistManager.this.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {

        // Reads the persisted value, so it reports the last recorded step even when no instance of
        // the service is running.
        PlaylistStatus targetStatus = readStatus(ctx);
        return  (targetStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {

        // True while a LOAD or EXPAND is in progress, by the same persisted status.
        PlaylistStatus targetStatus = readStatus(ctx);
        return (targetStatus == PlaylistStatus.LOADING
                || targetStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        // True from the moment a SAVE intent is handled, since SAVING is stored before the file
        // name is even checked.
        PlaylistStatus targetStatus = readStatus(ctx);
        return (targetStatus == PlaylistStatus.SAVING
                || targetStatus == PlaylistStatus.EXPANDING);
    }

    public Audio66890_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio66890_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only cancel the store if it isn't saving
        if (status != PlaylistStatus.SAVING) {
            if (null != store) {
                if (store.isPending() || store.isRunning()) {
                    // A store that has already finished is not touched; one that is pending or
                    // running is marked the same way onStartCommand marks it.
                    store.state = TaskState.CANCELLED;
                }
            }
        }

        // Expand may be underway, cancel it if it is
        if ( null != expander ) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Runs last, so both tasks are marked cancelled before IntentService shuts down its
        // worker.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, and dispatches on the action
        // string; a null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist resultPlaylist = null;
            if ("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.action.LOAD".equals(action)) {

                // Load the playlist via file store
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");

                // 86400000 = 24 hours in milliseconds
                long staleMilliseconds = intent.getLongExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 );
                // The name is checked after LOADING is stored, so a missing name moves status
                // straight from LOADING to ERROR_LOADING.
                if (null == playlistFileName || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                resultPlaylist = loadPlaylist(playlistFileName, staleMilliseconds);

                // Cancellation wins over any outcome of the load: even a fresh playlist is dropped
                // and never becomes current. The expander test also catches a CANCEL that marked
                // an expander left over from an earlier EXPAND.
                if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if ( null != resultPlaylist ) {
                    if (null != resultPlaylist) {
                        // Loading the playlist was successful, broadcast the results back
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // New playlist has been loaded, set it as the new current playlist
                        Audio66890_PlaylistManager.currentPlaylist = resultPlaylist;

                        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);
                        Audio66890_PlaylistManager.this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without any cancellation.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);

                    Audio66890_PlaylistManager.this.sendBroadcast(broadcastIntent);
                }


            } else if ("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.action.EXPAND".equals(action)) {
                // Stored before the source is checked, so an EXPAND with nothing loaded goes from
                // EXPANDING to ERROR_EXPANDING and an ERROR broadcast with only a status.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;

                if ( null == sourcePlaylist ) {
                    // The current playlist should be loaded already
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before the build, so cancel and error broadcasts name the source
                // playlist even when no result is built.
                String resultPlaylistId = sourcePlaylist.getId();

                // Each resource id defaults to 0 when its extra is missing; the four arrays are
                // read below and passed together to addTracks.
                final int filesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFileName = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                boolean playlistShouldBeSavedAfterExpanding = false;

                // Do not allow saving without a file name
                if ( !"".equals(playlistFileName) ) {
                    // A null file name passes the empty-string test, so saving can still be
                    // requested; savePlaylist then ends it with ERROR_SAVING after the EXPANDED
                    // broadcast.
                    playlistShouldBeSavedAfterExpanding = intent.getBooleanExtra(
                            "com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }


                // Only a CANCEL that arrived before this point stops here; one that arrives during
                // the build is caught through expander.isCancelled below.
                if (cancelled) {
                    // Cancelled before expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.getId());
                    return;
                } else if (null != sourcePlaylist) {

                    Resources resources = getResources();
                    if ( null != resources ) {
                        // Stored in the field before the build starts, so onStartCommand can
                        // cancel it midway.
                        expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                        if (null != expander) {
                            // Process the current playlist together with the resource arrays
                            String[] playlistResourceFiles = resources.getStringArray(filesResId);
                            String[] playlistResourceFileTitles = resources.getStringArray(titlesResId);
                            String[] playlistResourceFileDescriptions = resources.getStringArray(descriptionsResId);

                            String[] playlistResourcePlaylistTrackTypes = resources.getStringArray(trackTypesResId);

                            // Starts from the source's tracks, title, description and category,
                            // then appends the resource tracks. currentPlaylist keeps pointing at
                            // the source until the build succeeds.
                            resultPlaylist = expander
                                    .setTracks(sourcePlaylist.getTracks())
                                    .setTitle(sourcePlaylist.getTitle())
                                    .setDescription(sourcePlaylist.getDescription())
                                    .setCategory(sourcePlaylist.getCategory())
                                    .addTracks(playlistResourceFiles, playlistResourceFileTitles, playlistResourceFileDescriptions, playlistResourcePlaylistTrackTypes)
                                    .build();

                        }
                    }
                } else {
                    resultPlaylist = null;
                }

                // Check if expansion was cancelled
                if ( expander != null && expander.isCancelled() ) {
                    // A cancelled build throws away any result and leaves currentPlaylist
                    // unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, resultPlaylistId);
                    return;
                }
                if ( null != resultPlaylist ) {
                    // EXPANDED is stored before the broadcast; if a save follows, savePlaylist
                    // replaces it with SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (null != resultPlaylist) {
                        // Expanding the playlist was successful, broadcast the results back
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // New playlist has been expanded, set it as the new current playlist
                        Audio66890_PlaylistManager.currentPlaylist = resultPlaylist;

                        // The id comes from the built playlist, not from the source id captured
                        // earlier.
                        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.getId());
                        Audio66890_PlaylistManager.this.sendBroadcast(broadcastIntent);
                    }

                    if (playlistShouldBeSavedAfterExpanding) {
                        // Runs on the same thread after the broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        savePlaylist(resultPlaylist, playlistFileName);
                    }
                } else {
                    // A null result without cancellation, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, resultPlaylistId);
                }

            } else if ("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before the name is read, so the static helpers report a save at once;
                // savePlaylist stores it again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                // Saves whatever is current, so a SAVE before any LOAD, EXPAND or
                // setCurrentPlaylist ends in ERROR_SAVING.
                savePlaylist(Audio66890_PlaylistManager.currentPlaylist, playlistFileName);
            } else if ("com.zentedor.aghaniclassic.Audio66890.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before super queues the intent. A CANCEL
        // therefore acts while an earlier intent is still being handled, without waiting its turn
        // in the queue.
        if (intent != null) {
            if ( "com.zentedor.aghaniclassic.Audio66890.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
                cancelled = true;
                if ( store != null ) {
                    // Marked the same way onDestroy marks it, so a load in progress ends with
                    // isCancelled true, and LOAD then reports CANCELLED_LOADING.
                    store.state = TaskState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super and is queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
