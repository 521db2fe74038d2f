/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through broadcasts that carry the filename,
 * playlist id or status. Every status change goes both to the volatile status field and to a
 * private SharedPreferences entry under "STATUS", so the static readStatus, isLoading, isExpanding
 * and isSaving helpers can report progress from any context. A successful LOAD or EXPAND stores
 * its result in the static currentPlaylist, and EXPAND and SAVE read it, so a playlist must be
 * loaded or set first. A CANCEL intent is handled in onStartCommand: it sets the cancelled flag
 * and cancels the store and expander, and the worker checks these after each step.
 */
package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* Loads, expands and saves a playlist.
*/
public class Audio66957_PlaylistManager extends IntentService
{
    /**
     * The name passed to super is the name IntentService gives its worker thread.
     */
    public Audio66957_PlaylistManager()
    {
	super("Audio66957_PlaylistManager");
    }

    /**
     * Last status set in this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, and onDestroy reads it so that a store is not cancelled while SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save. onStartCommand and onDestroy, running on the main thread,
     * may set its state to CANCELLED while the worker is using it.
     */
    private volatile PlaylistFileStore store;
    /**
     * Builder from the latest EXPAND. It stays set afterwards, so its cancelled state is still
     * checked by later LOAD requests in this instance.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared in this instance, so every later LOAD or EXPAND it handles
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance. It is replaced only when a LOAD or EXPAND
     * succeeds, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * Attempts to load the playlist given the specified filename and maximum age of the saved playlist.
     * If maxAgeMillisecs is positive and the age of the saved playlist exceeds it (or is negative)
     * then a status of STALE is set and the method returns null.
     * Otherwise the playlist is loaded and returned.
     * If the exceptions FileNotFoundException or IOException are thrown then the method returns null. 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
	Playlist result = null;
	// A new store per load, so a cancel from onStartCommand reaches the store that is doing this
	// load.
	store = new PlaylistFileStore();
	if (store != null)
	{
	    // FileNotFoundException is a subclass of IOException, so its catch must come first for a
	    // missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
	    try
	    {
		// The clock is read before loading, so time spent loading does not count toward the age.
		long now = System.currentTimeMillis();
		store.load(this, filename);
		// A cancelled load leaves the status unchanged and returns null.
		if (!(store.isCancelled() || store.isFailed()))
		{
		    // For example, with maxAgeMillisecs 86400000, a file stamped 90000000 ms before now
		    // has age 90000000 > 86400000 and is STALE. A timestamp in the future gives a negative
		    // age and is STALE too. A maxAgeMillisecs of zero or less skips the check.
		    long age = now - store.timestamp;
		    if ((maxAgeMillisecs > 0) && ((age < 0L) || (age > maxAgeMillisecs)))
		    {setStatus(PlaylistStatus.STALE);}
		    else
		    {
			result = store.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		    }
		}
		else if (store.isFailed())
		{setStatus(PlaylistStatus.ERROR_LOADING);}
	    }
	    catch (FileNotFoundException fe)
	    {setStatus(PlaylistStatus.NOT_FOUND);}
	    catch (IOException e)
	    {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return result;
    }

    /**
     * Reads the status last persisted by setStatus in any instance, so it still answers after the
     * service is gone. It gives UNKNOWN when no status has been written, and valueOf maps the
     * stored enum name back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
    {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences playlistManagerPrefs = contextWrapper.
	    getSharedPreferences("com.zentedor.aghaniclassic.Audio66957.PlaylistManager", MODE_PRIVATE);
	result = ((playlistManagerPrefs != null) && 
	    playlistManagerPrefs.contains("STATUS")) ? 
		PlaylistStatus.valueOf(playlistManagerPrefs.getString(
		    "STATUS", PlaylistStatus.UNKNOWN.name())) : 
			result;
        return result;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Saves the given playlist.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) 
    {
	// A null playlist, for example SAVE before any load, or a null or empty name fails at once
	// with ERROR_SAVING, and the store is left untouched.
	if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
	{setStatus(PlaylistStatus.ERROR_SAVING);broadcastError(playlistFilename, null);}
	else
	{
	    // SAVING is set before the store is replaced, so onDestroy, which skips cancelling while
	    // the status is SAVING, leaves this write alone.
	    setStatus(PlaylistStatus.SAVING);
	    store = new PlaylistFileStore(playlist);
	    if (store == null)
	    {return;}
	    else
	    {
		try
		{
		    // SAVED and PLAYLIST_SAVED are reached only when save returns without throwing.
		    store.save(this, playlistFilename);
		    setStatus(PlaylistStatus.SAVED);
		    Intent playlistSaved = new Intent();
		    playlistSaved.setAction("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistSaved.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
		    sendBroadcast(playlistSaved);
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(playlistFilename, null);
		}
	    }
	}
    }

    /**
     * The field is written first. commit then writes the enum name synchronously on the calling
     * thread, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
	this.status = status;
	SharedPreferences playlistManagerPrefs = getSharedPreferences("com.zentedor.aghaniclassic.Audio66957.PlaylistManager", MODE_PRIVATE);
	SharedPreferences.Editor playlistManagerPrefsEditor;
	if (playlistManagerPrefs != null)
	{
	    playlistManagerPrefsEditor = playlistManagerPrefs.edit();
	    if (playlistManagerPrefsEditor != null)
	    {
		playlistManagerPrefsEditor.putString("STATUS", status.name());
		playlistManagerPrefsEditor.commit();
	    }
	}
    }

    /**
     * The error reason is the current status field, so each caller sets the status before calling
     * this. Filename and id extras are added only when they are not null.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
	Intent error = new Intent();
	error.setAction("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.broadcast.ERROR");
	error.addCategory(Intent.CATEGORY_DEFAULT);
	error.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
	if (playlistFilename != null)
	{error.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);}
	if (playlistId != null)
	{error.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
	sendBroadcast(error);
    }

    /**
     * Like the two helpers below, this reads only the persisted status, not the field of a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;}

    /**
     * EXPANDING also counts as loading. For example, a stored EXPANDING makes isLoading, isSaving
     * and isExpanding all true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == PlaylistStatus.LOADING)    || 
	       (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == PlaylistStatus.SAVING)   || 
	       (status == PlaylistStatus.EXPANDING);
    }

    /**
     * This is run immediately after the service is created, but before onStartCommand.
     */
    @Override
    public void onCreate() {super.onCreate();}

    /**
     * Cancels unfinished work when the service is torn down. The store is spared while the status
     * is SAVING; the expander is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy()
    {
	if ((status != PlaylistStatus.SAVING) && 
	     (store != null) && (store.isRunning() || store.isPending()))
	{store.state = TaskState.CANCELLED;}
	if ((expander != null) && (expander.isRunning() || expander.isPending()))
	{expander.cancel();}
	super.onDestroy();
    }

    /**
     * This is run in a background worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
	boolean expandedAndSave = false;
	if (intent != null)
	{
	    // An action matched by no branch below, such as a CANCEL passed on by onStartCommand, does
	    // nothing here.
	    final String action = intent.getAction();
	    if ("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.action.LOAD".equals(action))
	    {
		// LOADING is persisted before the extras are read, so isLoading is true for the whole
		// load.
		setStatus(PlaylistStatus.LOADING);
		final String playlistFilename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
		// The default of 86400000 ms is one day. A caller can pass zero or less to accept a saved
		// playlist of any age.
		final long maxAgeMillisecs = intent.getLongExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if ((playlistFilename != null) && (!"".equals(playlistFilename)))
		{
		    Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
		    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives during
		    // the load discards even a playlist that loaded.
		    if (cancelled || ((store != null) && store.isCancelled()) || 
			((expander != null) && expander.isCancelled()))
		    {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(playlistFilename, null);
		    }
		    else if (newPlaylist != null)
		    {
			if (newPlaylist != null)
			{
			    Intent loadComplete = new Intent();
			    loadComplete.setAction("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    loadComplete.addCategory(Intent.CATEGORY_DEFAULT);
			    // Only a successful load replaces the shared playlist; every failure path keeps
			    // the previous one.
			    currentPlaylist = newPlaylist;
			    loadComplete.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
			    sendBroadcast(loadComplete);
			}
		    } 
		    else
		    {
			Intent loadError = new Intent();
			loadError.setAction("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadError.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is FRESH when toPlaylist
			// gave null.
			loadError.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
			loadError.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", playlistFilename);
			sendBroadcast(loadError);
		    }
		}
		else
		{
		    // A null or empty filename is reported as ERROR_LOADING without creating a store.
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(playlistFilename, null);
		}
	    }
	    else if ("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.action.EXPAND".equals(action))
	    {
		setStatus(PlaylistStatus.EXPANDING);
		// The expansion works on this local copy of the reference, so a later change to
		// currentPlaylist does not affect it.
		Playlist playlistToExpand = currentPlaylist;
		Playlist expandedPlaylist = null;
		if (playlistToExpand != null)
		{
		    String playlistToExpandId = playlistToExpand.getId();
		    // Each of the four resource ids defaults to 0 when its extra is absent.
		    int fileResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
		    int titleResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
		    int descriptionResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    int trackTypeResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    String expandedFilename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
		    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that is
		    // not empty. A null filename passes this test, and savePlaylist then reports
		    // ERROR_SAVING.
		    expandedAndSave = (!"".equals(expandedFilename)) && 
			intent.getBooleanExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    Resources resources;
		    // A cancel seen before building returns at once and leaves currentPlaylist unchanged.
		    if (cancelled)
		    {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpand.getId());
			return;
		    }
		    else if (playlistToExpand != null)
		    {
			resources = getResources();
			if (resources != null)
			{
			    // The builder starts with the old id and title. The chained setters copy its
			    // description, creation time, tracks and flags, and addTracks is given the four
			    // resource arrays.
			    expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getTitle());
			    if (expander != null)
			    {
				String[] files = resources.getStringArray(fileResId);
				String[] titles = resources.getStringArray(titleResId);
				String[] descriptions = resources.getStringArray(descriptionResId);
				String[] trackTypes = resources.getStringArray(trackTypeResId);
				expandedPlaylist = expander.setDescription(playlistToExpand.getDescription()).
				    setCreationTime(playlistToExpand.getCreationTime()).
				    setTracks(playlistToExpand.getTracks()).
				    setFlags(playlistToExpand.getFlags()).
				    addTracks(files, titles, descriptions, trackTypes).
				    build();
			    }
			}
		    }
		    // Checked after build, so a cancel during expansion discards its result.
		    if ((expander != null) && (expander.isCancelled()))
		    {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistToExpandId);
		    }
		    else if (expandedPlaylist != null)
		    {
			// EXPANDED is set and broadcast before any save, so receivers learn of the expansion
			// even if the save then fails.
			setStatus(PlaylistStatus.EXPANDED);
			if (expandedPlaylist != null)
			{
			    Intent expandComplete = new Intent();
			    expandComplete.setAction("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    expandComplete.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = expandedPlaylist;
			    expandComplete.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
			    sendBroadcast(expandComplete);
			}
			if (expandedAndSave) 
			{savePlaylist(expandedPlaylist, expandedFilename);}
		    }
		    else
		    {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistToExpandId);
		    }
		}
		else
		{
		    // With no current playlist there is nothing to expand, so the error carries neither
		    // filename nor id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    }
	    else if ("com.zentedor.aghaniclassic.Audio66957.PlaylistManager.action.SAVE".equals(action))
	    {
		// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
		// ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, 
		    intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME"));
	    }
	}
    }

    /**
     * Handles cancel requests at once, before any queued work is run.
     */ 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	// Runs on the main thread while onHandleIntent may be busy on the worker. The volatile fields
	// carry the cancel to the checks made there.
	if ((intent != null) && 
	    "com.zentedor.aghaniclassic.Audio66957.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	{
	    cancelled = true;
	    if (store != null)
	    {store.state = TaskState.CANCELLED;}
	    if (expander != null)
	    {expander.cancel();}
	    stopSelf();
	}
	// The CANCEL intent is still passed to super.
	return super.onStartCommand(intent, flags, startId);
    }
}
