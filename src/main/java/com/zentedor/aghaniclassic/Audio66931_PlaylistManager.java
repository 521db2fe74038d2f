/*
 * Runs playlist load, expand and save jobs from intents on the IntentService worker thread, one at
 * a time, and reports each outcome by broadcast. A loaded or expanded playlist is kept in a static
 * field shared by every instance in the process, so a LOAD, or a caller using setCurrentPlaylist,
 * has to come before EXPAND or SAVE, which both work on that cached playlist. Each step writes its
 * PlaylistStatus to a field and to a private SharedPreferences file, so other components can poll
 * it through the static helpers. A CANCEL intent is acted on in onStartCommand on the main thread,
 * flagging the running file or expander task while the worker is still busy.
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
 * Every action string and the preferences file name carry the 66931 tag, so this service's
 * broadcasts and stored status stay apart from other services that use the same extra keys.
 */
public class Audio66931_PlaylistManager extends IntentService
{		
	//*** Empty constructor required for IntentService	
	public Audio66931_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio66931_PlaylistManager");
	} //--->

//************************
//***** Class variables
//************************
	private static Playlist currentPlaylist = null; //*** Current playlist cached in memory
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds whichever file task ran last, load or save, so the main-thread callbacks can flag it
	 * while the worker is inside load or save.
	 */
	private volatile PlaylistFileStore playlistFile = null;
	private volatile PlaylistExpander playlistExpander = null;
	/**
	 * broadcastError reads this field, so setStatus must run before any error broadcast for the
	 * extra to carry the right reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //*** Saved to and read from shared preferences
	
//*********************************
//***** Getter/setter methods
//*********************************
	static Playlist getCurrentPlaylist() {
		// Static, so every component in the process sees the same cached playlist.
		return Audio66931_PlaylistManager.currentPlaylist;
	} //--->
	
	static void setCurrentPlaylist(final Playlist playlist) {
		// Lets a caller supply the playlist that a later EXPAND or SAVE will use without going
		// through LOAD.
		Audio66931_PlaylistManager.currentPlaylist = playlist;
	} //--->
	
//***********************
//***** Class methods
//***********************
	private Playlist loadPlaylist(final String filename, final long MAX_AGE) {
		// Returns null unless the file was read and is young enough; the reason is left in the
		// status. If the read is cancelled, the status stays LOADING.
		Playlist p = null;
		
		// A new store per load replaces the field, so a cancel flags this read and not an earlier
		// save.
		playlistFile = new PlaylistFileStore();
		if (playlistFile != null) {
			try {
					// The clock is read before loading, so time spent reading the file does not
					// count toward its age.
					long now = System.currentTimeMillis();
					playlistFile.load(this, filename);
					if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
						// Example: with the 86,400,000 ms default, a file stamped 90,000,000 ms
						// before now gives age 90,000,000 and is marked STALE.
						long fileAge = now - playlistFile.timestamp;
						// A MAX_AGE of zero or less turns off the age test; a timestamp later than
						// now gives a negative age, which is STALE whenever the test is on.
						if ((MAX_AGE <= 0) || ((fileAge >= 0) && (fileAge <= MAX_AGE))) {
								p = playlistFile.toPlaylist(this);
								setStatus(PlaylistStatus.FRESH);
						} else setStatus(PlaylistStatus.STALE);	
					} else if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, kept apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	} //--->
	
	/**
	 * Static so any context can poll the status without binding; returns UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences standardPreferences = 
									cw.getSharedPreferences("com.zentedor.aghaniclassic.Audio66931.PlaylistManager",
									Context.MODE_PRIVATE);
		if ((standardPreferences != null) && standardPreferences.contains("STATUS") ) {
			// setStatus stores the enum name, so valueOf maps it back to the same constant.
			status = PlaylistStatus.valueOf(standardPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	} //--->
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// A null playlist, or a null or empty filename, skips straight to the error path below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistFileStore(playlist); //*** Kept in a field so onDestroy and onStartCommand can reach it
			if (playlistFile != null) {
				
				try {
					playlistFile.save(this, filename);
					
					// Status is committed before the broadcast, so a receiver that polls
					// readStatus already sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename); 					
					sendBroadcast(i);
					
					// Returning here is what keeps a successful save out of the error path below.
					return;
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
		// Reached for invalid arguments and for a failed write alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	} //--->	
	
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first so a broadcastError that follows reports this status.
		this.status = newStatus;
		SharedPreferences standardPreferences = 
									getSharedPreferences("com.zentedor.aghaniclassic.Audio66931.PlaylistManager",
									Context.MODE_PRIVATE);
		if (standardPreferences != null) {
			// The synchronous commit means a static readStatus call from another component sees
			// the new value as soon as this method returns.
			SharedPreferences.Editor editor = standardPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit(); //*** Synchronous write
			}
		}		
	} //--->
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always present; FILENAME and PLAYLIST_ID are added only when given.
		i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);						
	} //--->
	
	//**************************************************************
	//***** Convenience methods to determine status synchronously
	//**************************************************************
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	} //--->
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// True for the whole of a LOAD or EXPAND job, because the status is set before the work
		// starts.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	} //--->	
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Also true during the save step of an EXPAND that saves afterwards, since savePlaylist
		// sets SAVING.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	} //--->	
	
//**********************************
//***** IntentService overrides *****
//**********************************
    @Override
    public void onCreate() {
        super.onCreate();
    } //--->

    @Override
    public void onDestroy() {
 
    	if (status != PlaylistStatus.SAVING) { //*** Don't cancel while saving the file
	    	// Only a pending or running task is flagged; a finished one is left as it is.
	    	if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
	    		playlistFile.state = TaskState.CANCELLED;
	    	}
    	}
    	// The expander is cancelled whatever the status, unlike the file task above.
    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    } //--->	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// LOAD: reads the named file and, if it is young enough, caches it and broadcasts
			// PLAYLIST_LOADED.
			if ("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);	
				String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 24 hours: 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMsecs = intent.getLongExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMsecs);
					// A task flagged by onStartCommand counts as cancelled even when the
					// service-wide flag was read before it changed.
					boolean subtaskCancelled = ((playlistFile != null) && playlistFile.isCancelled())
													|| ((playlistExpander != null) && playlistExpander.isCancelled());
					if (!cancelled && !subtaskCancelled) {
						if (p != null) {
							if (p != null) {
								Intent i = new Intent();
								i.setAction("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is set before the broadcast, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								Audio66931_PlaylistManager.currentPlaylist = p;
								i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename); 
								sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
							i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename); 
							sendBroadcast(i);
						}
					} else {
						// Overwrites the LOADING status that loadPlaylist leaves after a cancelled
						// read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
				} else {
					// A null or empty filename fails at once without touching the file store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				 
			} else if ("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND: builds a new playlist from the cached one plus tracks from four
				// string-array resources, then caches and optionally saves it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change which
				// playlist this job expands.
				Playlist cachedPlaylist = Audio66931_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (cachedPlaylist != null) {
					playlistId = cachedPlaylist.getId();
					// Each resource id falls back to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0); 
					int titlesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resDescriptionsResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resTrackTypesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
					// A missing filename is not the empty string, so it passes this test and
					// savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
											&& intent.getBooleanExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion ends the job here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cachedPlaylist.getId());						
						return;
					} else if (cachedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(cachedPlaylist.getId(), cachedPlaylist.getTitle()); //*** Store in fields so can check for cancellation during expansion 
							if (playlistExpander != null) {
								String resFiles[] = res.getStringArray(filesResId);
								String resTitles[] = res.getStringArray(titlesResId);
								String resDescriptions[] = res.getStringArray(resDescriptionsResId);
								String resTrackTypes[] = res.getStringArray(resTrackTypesResId); 	
								
								// The new playlist copies location, options, timing and attributes
								// from the cached one, then adds tracks built from the four
								// parallel arrays.
								p = playlistExpander.setLocation(cachedPlaylist.getLocation())
										.setOptions(cachedPlaylist.getOptions())
										.setTiming(cachedPlaylist.getTiming())
										.setAttributes(cachedPlaylist.getAttributes())										                                   
											.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes)
												.build();
							}
						}
					} 
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) { //*** Null when expansion did not run or failed
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) { 
							Intent i = new Intent();
							i.setAction("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio66931_PlaylistManager.currentPlaylist = p;
							i.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", p.getId());
							sendBroadcast(i);
						}
						// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
						// EXPANDED is not the final stored status.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a cached playlist, playlistId is still null, so the error broadcast
					// carries no PLAYLIST_ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if ("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
				// A null cache fails inside savePlaylist with ERROR_SAVING.
				savePlaylist(Audio66931_PlaylistManager.currentPlaylist, filename);
				
			} else if ("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.action.CANCEL".equals(action)) {
				//*** Nothing to do; cancellation is handled in onStartCommand
			}
		}
	} //--->
	
	//***************************************************************************************************************************************
	//***** NOTE: Cancel is handled in onStartCommand so it takes effect while the worker thread is still busy loading or expanding.
	//***************************************************************************************************************************************
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches a job the
			// worker is still running.
			if ("com.zentedor.aghaniclassic.Audio66931.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which flags the tasks again if they are
				// still pending or running.
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	} //--->
	
} //=== end class
