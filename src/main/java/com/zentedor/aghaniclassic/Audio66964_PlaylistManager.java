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
 * Loads, expands and saves playlists on a background service thread and sends
 * broadcasts to clients when they are complete.
 */
public class Audio66964_PlaylistManager extends IntentService {
	/**
	 * Preference key for the status name. setStatus writes it and readStatus reads it, so both
	 * must use the same key and the same preferences file.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Takes the resource id extras of the track arrays and optional extras with
	 * keys EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING.
	 */
	protected static final String ACTION_EXPAND_PLAYLIST = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.action.EXPAND";

	/**
	 * Takes a string extra with key EXTRA_FILENAME and an optional extra with
	 * key EXTRA_MAXAGE_MILLISECS
	 */
	protected static final String ACTION_LOAD_PLAYLIST = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE_PLAYLIST = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.action.CANCEL";

	/** A broadcast fired when playlist is loaded from file */
	public static final String ACTION_PLAYLIST_LOADED = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = "com.zentedor.aghaniclassic.Audio66964.PlaylistManager.broadcast.ERROR";
	
	/** The name of the filename extra in an intent or broadcast */
	public static final String EXTRA_FILENAME = "com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME";
	/** The name of the maximum desired age for a loaded playlist extra.
	 * An older playlist is treated as stale and is not loaded.
	 */
	public static final String EXTRA_MAXAGE_MILLISECS = "com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID";
	/** Maximum age of a playlist before it is considered stale */
	public static final long DEFAULT_MAXAGE_MILLISECS = 24 * 60 * 60 * 1000; // 1
																				// day
	public static final String EXTRA_FILES_RES_ID = "com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread while the worker may be busy. Nothing in this
	 * class sets it back to false, so every later request handled by this instance sees it as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/** Expander, kept so that it can be cancelled */
	private volatile PlaylistExpander expander;

	/** File store accessed by main and auxiliary threads */
	private volatile PlaylistFileStore fileStore;

	/**
	 * Constructor
	 */
	public Audio66964_PlaylistManager() {
		// Names the worker thread on which onHandleIntent runs, one intent at a time.
		super("Audio66964_PlaylistManager");
	}

	
	/** Hold the playlist  */
	private static Playlist currentPlaylist;

	/**
	 * Static, so it is shared by every instance and caller. It is null until a load or expand
	 * succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the playlist from the given file. Returns null if it is missing,
	 * stale, unreadable or loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// A new store is created for each load and kept in the field, so onStartCommand and
		// onDestroy cancel the one in use.
		fileStore = new PlaylistFileStore();

		if (fileStore != null) {
			try {
				// The time is taken before the read, so a slow read does not count toward the
				// playlist's age.
				long currentTimeMillis = System.currentTimeMillis();

				// Read the file
				fileStore.load(this, filename);

				// On cancel no status is set here and null is returned; on failure the status is
				// ERROR_LOADING. The caller then decides between CANCELLED_LOADING and
				// PLAYLIST_NOT_LOADED.
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					// Loading was cancelled or failed
					if (fileStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check that age of last update is not older than
					// maxAgeMilliSecs (if this specified).
					long elapsedTime = currentTimeMillis - fileStore.timestamp;

					// A maxAge of zero or less turns the age check off. A timestamp one hour old
					// gives an elapsed time of 3,600,000 ms, under the 86,400,000 ms default, so
					// the playlist is FRESH. A timestamp ahead of the clock gives a negative
					// elapsed time and is STALE.
					if ((maxAgeMilliSecs > 0)
							&& ((elapsedTime < 0) || (elapsedTime > maxAgeMilliSecs))) {
						// In case clock has been changed we'll treat a
						// negative total time as stale too.

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException exc) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/** Reads the status stored in shared preferences, UNKNOWN if none is stored */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.zentedor.aghaniclassic.Audio66964.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant. Only names written by setStatus are expected here.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	/**
	 * Doesn't need to run on a service thread so just updates the static reference.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio66964_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any load store in the field. onDestroy leaves it running because status is
			// SAVING.
			fileStore = new PlaylistFileStore(playlist);

			if (fileStore == null) {
				return;
			}
			try {
				// Write the file
				fileStore.save(this, filename);

				// The status is stored before the broadcast, so a receiver calling readStatus sees
				// SAVED.
				setStatus(PlaylistStatus.SAVED);

				// Fire broadcast intent to notify of success
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}

		// If we make it this far then an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/** Stores the status in memory and in shared preferences */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.zentedor.aghaniclassic.Audio66964.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows. apply would return before the write completes.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Fire broadcast intent to notify of error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	/** Reads the status stored in shared preferences. */
	static boolean isExpanding(ContextWrapper context) {
		// Reads shared preferences rather than the instance field, so it works from any component
		// without a running service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Reads the status stored in shared preferences. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		
		return (playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	/** Reads the status stored in shared preferences. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		
		return (playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel the file store while saving
		if ((status != PlaylistStatus.SAVING) && (fileStore != null) &&
				(fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = TaskState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies. Zero or a negative value loads
				// the file regardless of age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAXAGE_MILLISECS, DEFAULT_MAXAGE_MILLISECS); 

				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// && binds tighter than ||, so any one of the three cancel signals counts.
					// Cancellation wins even when a playlist was read.
					if (cancelled || (fileStore != null) && (fileStore.isCancelled()) ||
						(expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Fire broadcast intent to notify of error
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Send broadcast intent here only if playlist is
						// non-null
						if (playlist != null) {
							// Fire broadcast intent to notify of results
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);

							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Fire broadcast intent to notify of results
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells clients why nothing loaded, such as STALE or NOT_FOUND.
						broadcastIntent
								.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// If we make it this far then an error occurred
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Fire broadcast intent to notify of error
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expanding works on the static current playlist. Without one it ends in
				// ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);

				// Read title and description resources and pass in array of titles etc
				
				Playlist playlist = null;
				Playlist currentPlaylist = Audio66964_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				String filename = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypeSymbolsResId = 0;
				boolean saveAfterExpanding = false;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.getId();
					// The resource id extras are required in practice, because 0 is not a valid
					// resource id and getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeSymbolsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename passes this check.
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Fire broadcast intent to notify of error
						broadcastError(null, currentPlaylist.getId());
						return;
						
					} else if (currentPlaylist != null) {
						
						// Load title arrays
						Resources res = this.getResources();

						if (res != null) {
							
							// Stored in the field before the arrays are read and built, so a
							// cancel arriving meanwhile can reach it.
							expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
									
							if (expander != null) {
								String[] filesResultsArray = res.getStringArray(filesResId);
								String[] titlesResultsArray = res.getStringArray(titlesResId);
								String[] descriptionsResultsArray = res.getStringArray(descriptionsResId);
								String[] trackTypeSymbolsResultsArray = res.getStringArray(trackTypeSymbolsResId);

								playlist = expander.setDescription(
											currentPlaylist.getDescription()).
												setAuthor(currentPlaylist.getAuthor()).
												setCopyright(currentPlaylist.getCopyright()).
												setCreationTime(currentPlaylist.getCreationTime()).
										addTracks(filesResultsArray, titlesResultsArray, 
												descriptionsResultsArray, trackTypeSymbolsResultsArray).
									build();
							}
						}
					}

					// Cancellation may have happened within the expander
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Fire broadcast intent to notify of cancellation
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Now send broadcast intent here only if playlist is
						// non-null
						if (playlist != null) {
							// Fire broadcast intent to notify of results
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast, as after a load, so receivers see the
							// expanded playlist.
							setCurrentPlaylist(playlist);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

							sendBroadcast(broadcastIntent);
						}

						// We've expanded so need to save it if required
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so clients receive EXPANDED first
							// and then SAVED or an error, and the stored status moves on to
							// SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						// If we make it this far then an error occurred
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Fire broadcast intent to notify of error
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Fire broadcast intent to notify of error
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself. A null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Saves the current playlist
				savePlaylist(
						Audio66964_PlaylistManager.
						getCurrentPlaylist(), 
						intent
								.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER
					.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches work already running on the worker thread. Handling cancel in
				// onHandleIntent would wait behind that work.
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop self to call onDestroy
				stopSelf();
			} 
		}
		
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
