/*
 * Handles playlist work on an IntentService worker thread: LOAD reads a file through
 * PlaylistFileStore and refuses it past a maximum age, EXPAND combines the current playlist with
 * string-array resources through PlaylistExpander, and SAVE writes the current playlist out. Each
 * step sets a PlaylistStatus that is kept both in a field and in a private SharedPreferences file,
 * which lets the static helpers answer from any component. Outcomes are sent only as broadcasts:
 * one action per success and a common ERROR action holding the status name. The static
 * currentPlaylist ties the jobs together, since EXPAND and SAVE act on whatever was last loaded,
 * expanded or set. CANCEL is handled in onStartCommand on the main thread, which marks the store
 * and expander so the worker notices when its current step ends.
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
public class Audio66929_PlaylistManager extends IntentService {

    /**
     * Static, so every instance in the process shares it and it survives the service; only a
     * successful LOAD or EXPAND or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread writes these fields in onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFileStore store;
    /**
     * A new expander for each EXPAND; onStartCommand and onDestroy cancel the one held at the
     * time.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets it; LOAD tests it after loading and EXPAND tests it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * The last value given to setStatus, read by broadcastError and by the PLAYLIST_NOT_LOADED
     * broadcast as the reason a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the shared reference as is; it is null until a playlist is loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * @param playlistFileName Name of the playlist file
     * @param staleAfterMilliseconds 1k milliseconds  = 1 second, zero or less for no age limit
     */
    private Playlist loadPlaylist(String playlistFileName, long staleAfterMilliseconds) {
        // The result is non-null only when the file loads, is not cancelled and is within the age
        // limit. Otherwise null is returned with STALE, NOT_FOUND or ERROR_LOADING in status, or,
        // after a cancel, with the caller's LOADING status left in place.
        Playlist result = null;

        // A fresh store for each load, so a CANCEL arriving now targets this load and not a
        // previous save.
        store = new PlaylistFileStore();

        if (null != store) {
            try {
                // Read before load so loading time is not counted. With a limit of 86400000 and a
                // file written 90000000 ms ago, the result is STALE.
                long now = System.currentTimeMillis();
                store.load(this, playlistFileName);

                // A store can report failure without throwing; this case is reported as
                // ERROR_LOADING.
                if ( store.isFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A CANCEL from onStartCommand can mark the store during load. Status then stays
                // as the caller set it.
                if ( store.isCancelled() || store.isFailed() ) {
                    return result;
                }

                long fileTime = store.timestamp;

                // If the file's timestamp is later than now, the age is negative and is also
                // treated as stale.
                long age = now - fileTime;
                // With a limit of zero or less, no age is refused. With a limit of 60000, an age
                // of 120000 is STALE and an age of 500 passes.
                if ( staleAfterMilliseconds > 0 && (age < 0 || age > staleAfterMilliseconds) ) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // Any IOException thrown here skips FRESH and goes to the handlers below.
                result = store.toPlaylist(Audio66929_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // This handler sits before the IOException handler because FileNotFoundException
                // is a subclass of IOException; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // The failure is logged and then reported like a failed store.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Gives the last status stored by setStatus in any instance, or UNKNOWN when none is
        // stored. setStatus writes name(), so valueOf turns the text back into the constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctx.getSharedPreferences("com.zentedor.aghaniclassic.Audio66929.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPref) {
            if (sharedPref.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Lets other code choose the playlist that EXPAND and SAVE work on, replacing any loaded one.
     */
    static void setCurrentPlaylist(Playlist playlistToSetAsCurrent) {
        currentPlaylist = playlistToSetAsCurrent;
    }

    private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
        // Called from SAVE and, when requested, from EXPAND. A null playlist or a null or empty
        // name stops here with ERROR_SAVING and an ERROR broadcast, which includes the name only
        // when it is non-null.
        if (null == playlistToSave || null == playlistFileName || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // Set again so that a save reached from EXPAND no longer reads as EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // This store replaces the field, so CANCEL or onDestroy acts on it; onDestroy skips it
        // while status is SAVING.
        store = new PlaylistFileStore(playlistToSave);

        if (null == store) {
            return;
        }

        try {
            store.save(Audio66929_PlaylistManager.this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);

            Audio66929_PlaylistManager.this.sendBroadcast(broadcastIntent);
            // The early return keeps the error handling below for the IOException case only.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Writes the field first, then persists the name with commit, a synchronous write, so
        // readStatus sees the change once this returns. Set status before calling broadcastError,
        // which reads the field.
        status = newStatus;
        SharedPreferences sharedPref = this.getSharedPreferences("com.zentedor.aghaniclassic.Audio66929.PlaylistManager", Context.MODE_PRIVATE);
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
        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
        if (null != playlistFileName) {
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (null != expandedPlaylistId) {
            broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
        }

        Audio66929_PlaylistManager.this.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {

        // Reads the stored value, so it answers even while no service instance exists.
        PlaylistStatus targetStatus = readStatus(ctx);
        return  (targetStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {

        // True while the stored status is LOADING or EXPANDING.
        PlaylistStatus targetStatus = readStatus(ctx);
        return (targetStatus == PlaylistStatus.LOADING
                || targetStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        // True as soon as SAVE begins, because SAVING is stored before the name is checked.
        PlaylistStatus targetStatus = readStatus(ctx);
        return (targetStatus == PlaylistStatus.SAVING
                || targetStatus == PlaylistStatus.EXPANDING);
    }

    public Audio66929_PlaylistManager() {
        // IntentService gives its worker thread this name.
        super("Audio66929_PlaylistManager");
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
                    // Only a pending or running store is marked, in the same way onStartCommand
                    // marks one; a finished store is left untouched.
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

        // Called after both tasks are marked, before IntentService shuts down its worker.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread with one queued intent at a time, choosing work by action
        // string; a null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist resultPlaylist = null;
            if ("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.action.LOAD".equals(action)) {

                // Load the playlist via file store
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");

                // 86400000 = 24 hours in milliseconds
                long staleMilliseconds = intent.getLongExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 );
                // The name is checked after LOADING is stored, so a missing name takes status from
                // LOADING straight to ERROR_LOADING.
                if (null == playlistFileName || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                resultPlaylist = loadPlaylist(playlistFileName, staleMilliseconds);

                // A cancel overrides every load outcome, so even a fresh playlist is discarded and
                // not made current. The expander test catches a CANCEL that hit an expander kept
                // from a previous EXPAND.
                if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if ( null != resultPlaylist ) {
                    if (null != resultPlaylist) {
                        // Loading the playlist was successful, broadcast the results back
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // New playlist has been loaded, set it as the new current playlist
                        Audio66929_PlaylistManager.currentPlaylist = resultPlaylist;

                        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);
                        Audio66929_PlaylistManager.this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);

                    Audio66929_PlaylistManager.this.sendBroadcast(broadcastIntent);
                }


            } else if ("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before the source is checked, so with nothing loaded the status moves from
                // EXPANDING to ERROR_EXPANDING and the ERROR broadcast carries only a status.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;

                if ( null == sourcePlaylist ) {
                    // The current playlist should be loaded already
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept before building, so cancel and error broadcasts can name the source when
                // there is no result.
                String resultPlaylistId = sourcePlaylist.getId();

                // Each resource id falls back to 0 when its extra is absent; the four arrays are
                // read below and handed together to addTracks.
                final int filesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFileName = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                boolean playlistShouldBeSavedAfterExpanding = false;

                // Do not allow saving without a file name
                if ( !"".equals(playlistFileName) ) {
                    // A null file name also passes the empty-string test, so saving may still be
                    // requested; savePlaylist then ends it with ERROR_SAVING after the EXPANDED
                    // broadcast.
                    playlistShouldBeSavedAfterExpanding = intent.getBooleanExtra(
                            "com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }


                // This catches only a CANCEL that came before this point; a later one is seen
                // through expander.isCancelled below.
                if (cancelled) {
                    // Cancelled before expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.getId());
                    return;
                } else if (null != sourcePlaylist) {

                    Resources resources = getResources();
                    if ( null != resources ) {
                        // Assigned to the field before building, so onStartCommand can cancel it
                        // while the build runs.
                        expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                        if (null != expander) {
                            // Process the current playlist together with the resource arrays
                            String[] playlistResourceFiles = resources.getStringArray(filesResId);
                            String[] playlistResourceFileTitles = resources.getStringArray(titlesResId);
                            String[] playlistResourceFileDescriptions = resources.getStringArray(descriptionsResId);

                            String[] playlistResourcePlaylistTrackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the source's tracks, title, description and category, then
                            // adds the resource tracks. currentPlaylist stays on the source until
                            // the build succeeds.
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
                    // A cancelled build drops its result and leaves currentPlaylist as it was.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, resultPlaylistId);
                    return;
                }
                if ( null != resultPlaylist ) {
                    // EXPANDED is stored before broadcasting; a following save replaces it with
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (null != resultPlaylist) {
                        // Expanding the playlist was successful, broadcast the results back
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // New playlist has been expanded, set it as the new current playlist
                        Audio66929_PlaylistManager.currentPlaylist = resultPlaylist;

                        // Uses the built playlist's id rather than the source id kept earlier.
                        broadcastIntent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.getId());
                        Audio66929_PlaylistManager.this.sendBroadcast(broadcastIntent);
                    }

                    if (playlistShouldBeSavedAfterExpanding) {
                        // Runs on the same thread after the broadcast, so PLAYLIST_EXPANDED
                        // reaches receivers before PLAYLIST_SAVED or ERROR.
                        savePlaylist(resultPlaylist, playlistFileName);
                    }
                } else {
                    // A null result without a cancel, for example when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, resultPlaylistId);
                }

            } else if ("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.action.SAVE".equals(action)) {
                // Set before the name is read so that the static helpers report a save at once;
                // savePlaylist sets it again or changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
                // Saves the current playlist, so a SAVE before any LOAD, EXPAND or
                // setCurrentPlaylist ends in ERROR_SAVING.
                savePlaylist(Audio66929_PlaylistManager.currentPlaylist, playlistFileName);
            } else if ("com.zentedor.aghaniclassic.Audio66929.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start request, before super queues the intent, so a
        // CANCEL acts during earlier work without waiting in the queue.
        if (intent != null) {
            if ( "com.zentedor.aghaniclassic.Audio66929.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
                cancelled = true;
                if ( store != null ) {
                    // Marked as onDestroy would mark it, so a load in progress ends with
                    // isCancelled true and LOAD then reports CANCELLED_LOADING.
                    store.state = TaskState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // CANCEL is still handed to super and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
