/*
 * Background service that loads, extends and saves one shared playlist; each request arrives as an
 * Intent whose action picks a branch in onHandleIntent. Requests run one at a time on the
 * IntentService worker thread, while a CANCEL intent is also seen at once in onStartCommand on the
 * main thread, which raises a flag and cancels the file store and expander held in volatile
 * fields. Every step records a PlaylistStatus both in a field and in a private SharedPreferences
 * file, so the static helpers such as isLoadingOrExpanding can query progress without a service
 * instance. Outcomes go out as broadcasts carrying the file name, playlist ID or status, and a
 * successful load or expansion replaces the static current playlist that SAVE later writes.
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

public class Audio66936_PlaylistManager extends IntentService
{

    /**
     * Store used by the latest load or save; volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile PlaylistFileStore playlistStore;

    /**
     * Builder for the latest expansion, kept in a field so a CANCEL or onDestroy can call cancel
     * on it while it is working.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist;
     * onHandleIntent replaces it only after a successful load or expansion, and SAVE and EXPAND
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status given to setStatus; sendErrorBroadcast and the PLAYLIST_NOT_LOADED broadcast
     * read it, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared anywhere in this class, so
     * once raised it makes every later LOAD and EXPAND of the same instance end as cancelled.
     */
    private volatile boolean cancelRequested;


    public Audio66936_PlaylistManager()
    {
        // The name passed to the superclass labels its worker thread; status stays UNKNOWN until
        // the first request sets it.
        super("Audio66936_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns the stored playlist only when it is not cancelled, not failed and not too old;
     * otherwise returns null. In that case the status is STALE, NOT_FOUND or ERROR_LOADING, or
     * stays LOADING if the store reports cancelled.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;

        // A new store is made for every load and replaces any earlier one, so a later cancel or
        // onDestroy reaches only this load.
        playlistStore = new PlaylistFileStore();

        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // read rather than its end.
                long now = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // The timestamp comes from the loaded file. Example: now 10,000 and timestamp
                    // 4,000 give an age of 6,000; with a maximum of 5,000 the status becomes STALE
                    // and null is returned.
                    long age = now - playlistStore.timestamp;
                    // A maximum of zero or less turns the age check off; a negative age, meaning a
                    // timestamp later than now, counts as stale whenever the check is on.
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStore.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // A missing file is kept apart from other read errors so receivers see NOT_FOUND
                // in the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status persisted by setStatus, so any component can call it without a running
     * service; returns UNKNOWN when nothing was stored, and PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences("com.zentedor.aghaniclassic.Audio66936.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String statusName = null;
            // The contains check keeps UNKNOWN when no status was ever written.
            if (sharedPreferences.contains("STATUS")) {
                statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Writes the playlist to the named file and reports the outcome: SAVED plus a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING plus an error broadcast when the playlist or name is null or
     * empty or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        boolean errorSaving = true;

        // errorSaving starts true and is cleared only after save returns, so every path that skips
        // or fails the write ends in the error branch below.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName))
            errorSaving = true;
        else {
            setStatus(PlaylistStatus.SAVING);

            // The new store wraps the given playlist and replaces the load store, so onDestroy
            // sees this store while the status is SAVING.
            playlistStore = new PlaylistFileStore(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, playlistFileName);
                    errorSaving = false;

                    // Status is stored before the broadcast, so a receiver that calls
                    // getStoredStatus already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);
                    sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // For a null file name the error broadcast leaves out the FILENAME extra.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFileName, null);
        }
    }


    /**
     * Keeps the status in the field and in the private preferences file; commit writes
     * synchronously on the calling thread, so the value is persisted before the next step runs.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.zentedor.aghaniclassic.Audio66936.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the ERROR broadcast with the current status as its STATUS extra; the file name and
     * playlist ID extras are added only when not null, so receivers must cope with either being
     * absent.
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }


    /**
     * True only when the stored status is EXPANDING; like the two checks below it reads the
     * preferences file, not the field, so it reflects the last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding = false;

        PlaylistStatus status = getStoredStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING)
            expanding = true;

        return expanding;
    }


    /**
     * LOADING and EXPANDING both count, each read from the preferences file.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean loading = false;

        PlaylistStatus status = getStoredStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            loading = true;

        return loading;
    }


    /**
     * SAVING and EXPANDING both count, since an expansion may end by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean saving = false;

        PlaylistStatus status = getStoredStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            saving = true;

        return saving;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // cancel the file store task unless it is saving
        if (status != PlaylistStatus.SAVING) {
            // A store is left alone while the status is SAVING, so stopping the service does not
            // mark a write in progress as cancelled; otherwise a pending or running store is set
            // CANCELLED directly.
            if (playlistStore != null)
                if (playlistStore.isPending() || playlistStore.isRunning())
                    playlistStore.state = TaskState.CANCELLED;
        }
        // The expander is cancelled whatever the status, but only while it is pending or running.
        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time; the action picks load, expand or save, and
     * a null or unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();

            // handle load playlist
            if ("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so status queries see the request even before the file
                // name is checked.
                setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");

                // Without the extra the maximum age is 86,400,000 ms, which is 24 hours.
                long maxAgeInMilliseconds = intent.getLongExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                86400000L);

                if (playlistFileName != null && !"".equals(playlistFileName)) {

                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMilliseconds);

                    // if cancelled or was being cancelled, send error broadcast
                    if (cancelRequested ||
                        ((playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))) {
                        // Cancellation is checked before the result, so even a playlist that did
                        // load is dropped and not made current; an expander left cancelled by an
                        // earlier EXPAND also counts here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(playlistFileName, null);
                    }
                    // if playlist was loaded send 'loaded playlist' broadcast
                    else if (playlist != null) {
                        if (playlist != null) {
                            // The static current playlist is replaced only on this path, before
                            // receivers hear of the load.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // set current playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(broadcast);
                        }
                    }
                    // else send 'playlist not loaded' broadcast
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded, usually STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcast.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFileName);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A null or empty file name fails at once; the error broadcast carries the
                    // status, plus the name only when it is empty rather than null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFileName, null);
                }
            }
            // handle expand playlist with the media from the resource arrays
            else if ("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND adds the tracks named in four string-array resources to the current
                // playlist and makes the result current.
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist currentPlaylist = Audio66936_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.getId();

                    // get extras
                    int mediaArrayResId =
                        intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId =
                        intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId =
                        intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId =
                        intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName =
                        intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;

                    // A null file name passes this test, so SAVE_AFTER_EXPANDING is still read and
                    // savePlaylist then reports ERROR_SAVING; an empty name never saves.
                    if (!"".equals(playlistFileName))
                        saveAfterExpanding =
                            intent.getBooleanExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel raised before building skips the expander entirely, and the return
                    // leaves the status at CANCELLED_EXPANDING.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, currentPlaylist.getId());
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(currentPlaylist.getId(),
                                                                    currentPlaylist.getTitle());

                            if (playlistExpander != null) {
                                // Each ID extra defaults to 0, which is not a valid resource ID,
                                // so a missing extra makes getStringArray throw
                                // Resources.NotFoundException.
                                String[] fileNames = resources.getStringArray(mediaArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                // The new playlist starts from the current tracks, category,
                                // description and image URL, then takes the resource tracks, with
                                // the arrays passed in the same order as their IDs.
                                expandedPlaylist =
                                    playlistExpander.setTracks(currentPlaylist.getTracks())
                                        .setCategory(currentPlaylist.getCategory())
                                        .setDescription(currentPlaylist.getDescription())
                                        .setImageUrl(currentPlaylist.getImageUrl())
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that reached the expander during build wins over any result, so the
                    // current playlist is left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast and before any save, which then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // set current playlist
                            Audio66936_PlaylistManager.currentPlaylist = expandedPlaylist;
                            // The expanded playlist became current just above, before receivers
                            // are told, so getCurrentPlaylist returns it when they handle the
                            // broadcast.
                            broadcast.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, playlistFileName);
                    }
                    else {
                        // Reached when getResources or build gave null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to extend, so the error broadcast
                    // carries neither file name nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            // handle save playlist
            else if ("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static current playlist; with none, or with no file name,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME"));
            }
            // handle cancel
            else if ("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.action.CANCEL".equals(action)) {
                // code is in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts even
     * while onHandleIntent is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();

            // if cancel request, cancel the file store and expander tasks
            if ("com.zentedor.aghaniclassic.Audio66936.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                // The store is set CANCELLED whatever it is doing, a save included; the SAVING
                // guard in onDestroy does not apply here.
                if (playlistStore != null)
                    playlistStore.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the system to stop the service, and onDestroy then repeats the
                // cancellation checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass and queued, and its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
