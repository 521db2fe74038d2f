package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists on the service's worker thread.
 * 
 * <p>
 * To expand a playlist means to build a complete playlist from the current one and the
 * track arrays given as resources.
 * 
 * <p>
 * The state of the work performed by the manager is stored in the member variable and in the
 * app's preferences, and results and errors are reported through broadcasts.
 * 
 * NOTE: This service does not display any UI.
 */
public class Audio66850_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFileStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
	 * class sets it back to false, so after one cancel every later load or expansion handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist. This class changes it only after a successful load or expansion, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio66850_PlaylistManager() {
		super("Audio66850_PlaylistManager");
	}

	/**
	 * Returns the most-recently loaded or expanded playlist, or null if there isn't one.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets currentPlaylist to the given playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Returns the status last stored in the preferences, or UNKNOWN if there is none.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Must name the same preferences file and key that setStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.zentedor.aghaniclassic.Audio66850.PlaylistManager", 
				MODE_PRIVATE);
		// The enum constant's name is what is stored, so renaming a constant makes an old stored
		// value fail in valueOf with IllegalArgumentException.
		return (prefs != null && prefs.contains("STATUS")
				? PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name())) 
								: PlaylistStatus.UNKNOWN);
	}

	/**
	 * Loads the playlist from the given filename, and returns it as a Playlist object, or null if it cannot
	 * do so or if the playlist is stale, i.e., if it is more than maxAgeMillisecs old. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Loads and deserializes the playlist at the given filename.
		store = new PlaylistFileStore();
		if (store != null) {
			try {
				// Read before loading, so the time spent loading does not count toward the age.
				long currentMillisecs = System.currentTimeMillis();
				store.load(this, filename);

				if (store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Does nothing further if the task is cancelled or failed.
				if (store.isCancelled() || store.isFailed())
					return playlist;

				// Checks recency of playlist.
				long ageMillisecs = currentMillisecs - store.timestamp;
				// A maxAgeMillisecs of zero or less turns the check off, and a timestamp in the
				// future counts as stale. Example: with the default 86400000 (24 hours), a file
				// stamped 90000000 ms before now is stale.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					// Stale and did not load.
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// first to report NOT_FOUND apart from other read errors.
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
	 * Saves the given playlist into the given file. The method sends a broadcast to notify
	 * subscribing activities or services of success or failure in saving the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			// A null filename is passed on to broadcastError, which then leaves the FILENAME extra
			// out.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any store from an earlier load, so onDestroy and a cancel request act on
			// this save.
			store = new PlaylistFileStore(playlist);
			if (store != null) {

				/*
				 * Saves the playlist.
				 */

				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					/*
					 * Broadcasts to notify other components that the playlist has been saved.
					 */
					Intent intent = new Intent();
					intent.setAction("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", 
							filename);
					sendBroadcast(intent);
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Stores passed-in playlist manager status to the preferences and to the member variable.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.zentedor.aghaniclassic.Audio66850.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value once this returns. Callers run on the worker thread, where blocking is
				// acceptable.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to notify clients that an error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the member status, so callers must call setStatus before this.
		intent.putExtra(
				"com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null)
			intent.putExtra(
					"com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", 
					filename);
		if (playlistId != null)
			intent.putExtra(
					"com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);

		sendBroadcast(intent);
	}

	/**
	 * Returns true if status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if status is LOADING or EXPANDING. 
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving in these checks.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if status is SAVING or EXPANDING. 
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a playlist load (but not a save) and an expansion that are still in progress.
	 */
	@Override
	public void onDestroy() {
		// A store whose status is SAVING is left to finish; only a load is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.store != null) {
			if (this.store.isPending() || this.store.isRunning()) {
				this.store.state = TaskState.CANCELLED;
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs these one at a time, in arrival order, on a single worker thread.
			if ("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours. Zero or less disables the staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load because a cancel request can arrive on the main
					// thread while it runs.
					if (!cancelled
							&& (store == null || !store.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {

								/*
								 * Broadcasts to notify other components that the playlist has been loaded.
								 */
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							/*
							 * Broadcasts to notify other components that the playlist is not available.
							 * Playlist will be null if it could not be loaded from the file, for example,
							 * if the file was not found or is stale.
							 */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is what loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", 
									status.name());
							broadcastIntent.putExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
				if ("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = null;
					// This local hides the static field, so the assignment after a successful
					// expansion qualifies the name with the class to reach the field.
					Playlist currentPlaylist = Audio66850_PlaylistManager.getCurrentPlaylist();

					if (currentPlaylist != null) {
						/*
						 * Reads the resource ids of the track arrays and the save options.
						 */
						String playlistId = currentPlaylist.getId();
						// Defaults to 0, which is never a valid resource id, so getStringArray
						// throws Resources.NotFoundException unless all four ids are given.
						int filesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");	
						boolean saveAfterExpanding = false;
						// An empty filename disables saving. A null filename does not, and
						// savePlaylist then reports ERROR_SAVING.
						if (!"".equals(filename))
							saveAfterExpanding = intent.getBooleanExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylist.getId());
							return;
						}
						else
							if (currentPlaylist != null) {
								Resources r = getResources();
								if (r != null) {
									expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
									if (expander != null) {
										String[] files = r.getStringArray(filesResId);
										String[] titles = r.getStringArray(titlesResId);
										String[] descriptions = r.getStringArray(descriptionsResId);
										String[] trackTypes = r.getStringArray(trackTypesResId);
										// The result keeps the current playlist's id, title,
										// description, creation time, image and tracks, with
										// tracks from the four arrays added.
										playlist = expander
												.setDescription(currentPlaylist.getDescription())
												.setCreationTime(currentPlaylist.getCreationTime())
												.setTracks(currentPlaylist.getTracks())
												.setImageUrl(currentPlaylist.getImageUrl())
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
									}
								}
							}


						/*
						 * Reports cancellation, success or failure of the expansion.
						 */
						if (expander != null && expander.isCancelled()) {
							// Cancellation is tested before the result, so a cancel during build
							// is reported as cancelled even if a playlist came back.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
							if (playlist != null) {
								// Set and broadcast before any save, so a failed save does not
								// undo the expansion; the status then moves on to SAVED or
								// ERROR_SAVING.
								setStatus(PlaylistStatus.EXPANDED);

								if (playlist != null) {

									/*
									 * Broadcasts to notify other components that the playlist has been expanded.
									 */
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The broadcast carries only the id; receivers read the
									// playlist itself through getCurrentPlaylist.
									Audio66850_PlaylistManager.currentPlaylist = playlist;
									broadcastIntent.putExtra(
											"com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID", 
											playlist.getId());
									sendBroadcast(broadcastIntent);
								}

								// Saves the expanded playlist if requested.
								if (saveAfterExpanding) 
									savePlaylist(playlist, filename);
							}
							else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// No current playlist, so there is no id to report.
						broadcastError(null, null);
					}
				}
				else
					if ("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.action.SAVE".equals(action)) {

						setStatus(PlaylistStatus.SAVING);

						final String filename = intent.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
						// A null current playlist makes savePlaylist report ERROR_SAVING.
						savePlaylist(Audio66850_PlaylistManager.getCurrentPlaylist(), filename);

					}
					else
						if ("com.zentedor.aghaniclassic.Audio66850.PlaylistManager.action.CANCEL".equals(action)) {

							// Cancellation is handled in onStartCommand().
						}
		}
	}

	/**
	 * Handles a cancel request at once, before queued requests reach the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker thread is still busy
		// with an earlier request.
		if (intent != null && "com.zentedor.aghaniclassic.Audio66850.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			/*
			 * Cancels the running store and expander tasks. onHandleIntent() checks
			 * the cancellation flags and reports the cancellation.
			 */
			if (store != null) {
				store.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even with requests still queued.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
