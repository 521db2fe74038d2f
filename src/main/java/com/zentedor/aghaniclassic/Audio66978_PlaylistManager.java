/*
 * Runs playlist work (load from a file, expand with tracks from string-array resources, save to a
 * file) on the IntentService worker thread, one queued intent at a time, chosen by the intent
 * action. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static isLoading/isSaving/isExpanding checks can read it without a service instance.
 * Outcomes go out as broadcasts carrying the filename, playlist id or status. A loaded or expanded
 * playlist is kept in a static field that a later EXPAND or SAVE intent reads. CANCEL is handled
 * early in onStartCommand by setting flags that the worker checks after each task.
 */
package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66978_PlaylistManager extends IntentService {

	/**
	 * Static, so it survives across service instances. LOAD and EXPAND replace it and SAVE reads
	 * it; it is only written on the worker thread.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread replaces store and expander while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile PlaylistFileStore store = null;

	private volatile PlaylistExpander expander = null;

	/**
	 * Set by CANCEL and never reset within this instance. After a cancel, any later LOAD on the
	 * same instance reports CANCELLED_LOADING, and EXPAND returns early.
	 */
	private volatile boolean cancelled = false;

	/**
	 * broadcastError reads this field, not the preferences, so callers must call setStatus before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio66978_PlaylistManager() {
		super("Audio66978_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the file loads, the store is neither cancelled nor failed, and
	 * the data is young enough. In every other case it returns null and leaves the reason in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		store = new PlaylistFileStore();
		if (store != null) {
			try {
				// The time is taken before load, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the store was cancelled, the status stays LOADING; if it failed, the status is
				// ERROR_LOADING. Either way null is returned.
				if (!store.isCancelled()) {
					if (!store.isFailed()) {
						long age = now - store.timestamp;
						// maxAge of zero or less accepts any age. With maxAge 86400000 and a
						// timestamp two hours old, age is 7200000, which gives FRESH. A timestamp
						// in the future makes age negative, which gives STALE.
						if (maxAge <= 0 || age >= 0 && age <= maxAge) {
							playlist = store.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.zentedor.aghaniclassic.Audio66978.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio66978_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING. On success the return skips the error path; an IOException falls through to
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistFileStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent
							.setAction("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each change is written to disk as well, so readStatus in another component sees the current
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.zentedor.aghaniclassic.Audio66978.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status
						.name());
				// commit writes before returning, so a readStatus right after this call sees the
				// new value.
				edit.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent
					.putExtra(
							"com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks report true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running store is left alone while status is SAVING, so destroying the service does not cut
	 * a save short. An active expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Store and expander created here stay in their fields after the
	 * intent finishes.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent
						.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, that is 24 hours.
				final long maxAge = intent
						.getLongExtra(
								"com.zentedor.aghaniclassic.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading and wins over any result. The expander
					// check also sees one left over from an earlier EXPAND on this instance.
					if (cancelled || store != null && store.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent
									.setAction("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent
									.putExtra(
											"com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(
								"com.zentedor.aghaniclassic.PlaylistManager.extra.STATUS",
								status.name());
						playlistNotLoadedIntent
								.putExtra(
										"com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// An absent or empty filename fails at once, without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever LOAD or a previous EXPAND left here. With no
				// playlist it fails with an error broadcast that has no extras.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.getId();

					final int filesResId = intent
							.getIntExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with the flag set still tries
					// to save, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.zentedor.aghaniclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.getId(),
									playlist.getTitle());
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The expanded playlist copies title, description, author and
								// image URL from the current one. Tracks come from the four string
								// arrays, read in parallel.
								expandedPlaylist = expander.setTitle(
										playlist.getTitle()).setDescription(
										playlist.getDescription()).setAuthor(
										playlist.getAuthor()).setImageUrl(
										playlist.getImageUrl()).addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during build takes precedence even if a playlist was
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent
									.setAction("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent
									.putExtra(
											"com.zentedor.aghaniclassic.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.getId());
							sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast. Status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist here leads to ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.zentedor.aghaniclassic.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent is delivered, before earlier queued intents finish,
	 * so CANCEL can reach a task already running on the worker. stopSelf asks the service to stop,
	 * which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zentedor.aghaniclassic.Audio66978.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
