/*
 * Runs the same checks against each of the 19 playlist manager services, starting each job through
 * a Host and settling before reading the broadcasts it sent. The action and broadcast names of a
 * manager are built from its class name by prefix. Its static members are found by reflection with
 * call, which matches on a name prefix, the return type and the argument count. From these the
 * tests read the current playlist, set it, and read the stored PlaylistStatus. Playlists go
 * through PlaylistFileStore files in the app's private files directory; saveFile can rewrite the
 * saved timestamp to test the age limit on LOAD. The last test exercises PlaylistExpander
 * directly, with no service involved.
 */
package com.zentedor.aghaniclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 19 playlist managers, each started as the host starts it, one job at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.zentedor.aghaniclassic.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to place saved timestamps relative to the current time.
     */
    private static final long DAY = 86400000L;
    private static final List<Class<? extends Service>> MANAGERS = Arrays.asList(
            Audio66821_PlaylistManager.class, Audio66822_PlaylistManager.class, Audio66828_PlaylistManager.class,
            Audio66841_PlaylistManager.class, Audio66846_PlaylistManager.class, Audio66847_PlaylistManager.class,
            Audio66850_PlaylistManager.class, Audio66860_PlaylistManager.class, Audio66890_PlaylistManager.class,
            Audio66929_PlaylistManager.class, Audio66931_PlaylistManager.class, Audio66934_PlaylistManager.class,
            Audio66936_PlaylistManager.class, Audio66954_PlaylistManager.class, Audio66956_PlaylistManager.class,
            Audio66957_PlaylistManager.class, Audio66963_PlaylistManager.class, Audio66964_PlaylistManager.class,
            Audio66978_PlaylistManager.class);

    private final Host host = new Host();

    private static String prefix(Class<?> manager) {
        // For example, "Audio66821_PlaylistManager" becomes "Audio66821.PlaylistManager", then
        // "Audio66821.", so the prefix is "com.zentedor.aghaniclassic.Audio66821.", to which
        // callers append "PlaylistManager.action.LOAD" and similar.
        return "com.zentedor.aghaniclassic." + manager.getSimpleName().replace("_", ".").replace("PlaylistManager", "");
    }

    /** Calls the manager's static method of that return type whose name starts with name. */
    private static Object call(Class<?> manager, String name, Class<?> returns, Object... args) throws Exception {
        // Returns the first match in getDeclaredMethods order; an empty name matches any static
        // method with that return type and argument count.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && method.getName().startsWith(name) && method.getParameterCount() == args.length) {
                // Makes methods that are not public callable; invoke gets null as the receiver
                // because the method is static.
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError(manager.getSimpleName() + " has no static " + name + "…");
    }

    private static Playlist current(Class<?> manager) throws Exception {
        return (Playlist) call(manager, "get", Playlist.class);
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) throws Exception {
        call(manager, "set", void.class, playlist);
    }

    private PlaylistStatus status(Class<?> manager) throws Exception {
        // The empty name accepts the first static method that takes one argument and returns
        // PlaylistStatus, and the application context is passed as that argument.
        return (PlaylistStatus) call(manager, "", PlaylistStatus.class, host.app);
    }

    /** Starts the manager's action and returns the broadcasts that it sends. */
    private List<Intent> run(Class<? extends Service> manager, String action, Object... extras) {
        // The count before the start makes the returned copy hold only the broadcasts of this job.
        int sent = host.broadcasts().size();
        host.start(withExtras(host.intent(manager, prefix(manager) + "PlaylistManager.action." + action), extras));
        host.settle();
        return new ArrayList<>(host.broadcasts().subList(sent, host.broadcasts().size()));
    }

    private static Intent withExtras(Intent intent, Object... extras) {
        // Extras come as name, value pairs; for example ("FILENAME", "old.json",
        // "MAX_AGE_MILLISECS", 0L) adds a String extra and a long extra.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Long) {
                // Unboxing selects the primitive putExtra overload, so the manager reads a long,
                // int or boolean extra and not a boxed or String one; every other value is cast to
                // String.
                intent.putExtra(EXTRA + extras[i], (long) (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (boolean) (Boolean) value);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) value);
            }
        }
        return intent;
    }

    private static void assertBroadcast(Class<?> manager, String action, String status, Intent broadcast) {
        // The manager's simple name is the assertion message, so a failure names which of the 19
        // managers broke.
        assertEquals(manager.getSimpleName(), prefix(manager) + "PlaylistManager.broadcast." + action, broadcast.getAction());
        assertEquals(manager.getSimpleName(), status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist playlist(String id) {
        // Every field gets a value that differs from its default, so a field that a save or load
        // drops shows up in the comparison.
        Playlist playlist = new Playlist(id, "Title");
        playlist.description = "Description";
        playlist.category = "Category";
        playlist.author = "Author";
        playlist.copyright = "Copyright";
        playlist.imageUrl = "http://127.0.0.1/image.png";
        playlist.creationTime = 1000L;
        playlist.modifiedTime = 2000L;
        playlist.flags = 3;
        playlist.location = "Location";
        playlist.options = "Options";
        playlist.timing = "Timing";
        playlist.attributes = "Attributes";
        playlist.tracks.add(new Playlist.Track("http://127.0.0.1/first.mp3", "First", "The first", "audio"));
        return playlist;
    }

    private static void assertTrack(String file, String title, String description, String type, Playlist.Track track) {
        assertEquals(Arrays.asList(file, title, description, type),
                Arrays.asList(track.getFile(), track.getTitle(), track.getDescription(), track.getType()));
    }

    /** Saves playlist to file, then sets the time at which it was saved. */
    private void saveFile(String file, Playlist playlist, long savedAt) throws IOException {
        new PlaylistFileStore(playlist).save(host.app, file);
        File path = host.app.getFileStreamPath(file);
        String json = new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8);
        // Replaces the first compact "timestamp":digits in the saved JSON with savedAt, so the
        // file appears to have been saved at that time.
        Files.write(path.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + savedAt).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadMakesAFreshFileTheCurrentPlaylistWithEveryField() throws Exception {
        for (Class<? extends Service> manager : MANAGERS) {
            Playlist saved = playlist(manager.getSimpleName());
            new PlaylistFileStore(saved).save(host.app, "load.json");

            List<Intent> sent = run(manager, "LOAD", "FILENAME", "load.json");

            assertBroadcast(manager, "PLAYLIST_LOADED", null, sent.get(0));
            assertEquals("load.json", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.FRESH, status(manager));
            Playlist loaded = current(manager);
            // All fourteen fields are compared as one list, so a single failure shows every saved
            // and loaded value side by side.
            assertEquals(Arrays.asList(saved.getId(), saved.getTitle(), saved.getDescription(), saved.getCategory(),
                    saved.getAuthor(), saved.getCopyright(), saved.getImageUrl(), saved.getCreationTime(),
                    saved.getModifiedTime(), saved.getFlags(), saved.getLocation(), saved.getOptions(),
                    saved.getTiming(), saved.getAttributes()),
                    Arrays.asList(loaded.getId(), loaded.getTitle(), loaded.getDescription(), loaded.getCategory(),
                    loaded.getAuthor(), loaded.getCopyright(), loaded.getImageUrl(), loaded.getCreationTime(),
                    loaded.getModifiedTime(), loaded.getFlags(), loaded.getLocation(), loaded.getOptions(),
                    loaded.getTiming(), loaded.getAttributes()));
            assertEquals(1, loaded.getTracks().size());
            assertTrack("http://127.0.0.1/first.mp3", "First", "The first", "audio", loaded.getTracks().get(0));
        }
    }

    @Test
    public void loadChecksTheAgeOfTheFileUnlessTheMaximumIsZero() throws Exception {
        long now = System.currentTimeMillis();
        for (Class<? extends Service> manager : MANAGERS) {
            // Clearing the current playlist first shows that a STALE load leaves it unset.
            setCurrent(manager, null);
            saveFile("old.json", playlist("old"), now - 2 * DAY);
            // A file two days old is refused under the default maximum age, while a
            // MAX_AGE_MILLISECS of 0 turns the age check off and the same file loads.
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "STALE", run(manager, "LOAD", "FILENAME", "old.json").get(0));
            assertNull(current(manager));
            assertBroadcast(manager, "PLAYLIST_LOADED", null, run(manager, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L).get(0));
            assertEquals("old", current(manager).getId());

            saveFile("early.json", playlist("early"), now - DAY / 2);
            // A file half a day old is refused under a maximum of a quarter day, yet loads under
            // the default, so the default lies above twelve hours and below two days.
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "STALE",
                    run(manager, "LOAD", "FILENAME", "early.json", "MAX_AGE_MILLISECS", DAY / 4).get(0));
            assertBroadcast(manager, "PLAYLIST_LOADED", null, run(manager, "LOAD", "FILENAME", "early.json").get(0));

            saveFile("future.json", playlist("future"), now + DAY / 2);
            // A timestamp half a day in the future also counts as STALE, and the current playlist
            // stays "early".
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "STALE", run(manager, "LOAD", "FILENAME", "future.json").get(0));
            assertEquals("early", current(manager).getId());
        }
    }

    @Test
    public void loadReportsAMissingFileNoFilenameAndContentThatIsNoPlaylist() throws Exception {
        Files.write(host.app.getFileStreamPath("text.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (Class<? extends Service> manager : MANAGERS) {
            // A missing file gives NOT_FOUND; no FILENAME at all gives an ERROR broadcast; text
            // that is not a playlist gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "NOT_FOUND", run(manager, "LOAD", "FILENAME", "missing.json").get(0));
            assertEquals(PlaylistStatus.NOT_FOUND, status(manager));
            assertBroadcast(manager, "ERROR", "ERROR_LOADING", run(manager, "LOAD").get(0));
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(manager, "LOAD", "FILENAME", "text.json").get(0));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
        }
    }

    @Test
    public void expandAppendsTheResourceTracksToACopyOfTheCurrentPlaylist() throws Exception {
        for (Class<? extends Service> manager : MANAGERS) {
            Playlist source = playlist("expanded");
            setCurrent(manager, source);

            List<Intent> sent = run(manager, "EXPAND", "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                    "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types);

            assertBroadcast(manager, "PLAYLIST_EXPANDED", null, sent.get(0));
            assertEquals("expanded", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.EXPANDED, status(manager));
            List<Playlist.Track> tracks = current(manager).getTracks();
            // The playlist that was set keeps its single track, so expanding worked on a copy and
            // only the copy became current.
            assertEquals(1, source.getTracks().size());
            assertTrue(manager.getSimpleName(), tracks.size() == 2 || tracks.size() == 3);
            String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
            String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
            String[] descriptions = host.app.getResources().getStringArray(R.array.playlist_descriptions);
            String[] types = host.app.getResources().getStringArray(R.array.playlist_track_types);
            for (int i = 0; i < 2; i++) {
                // The last two tracks must match entries 0 and 1 of the four resource arrays, in
                // that order.
                assertTrack(files[i], titles[i], descriptions[i], types[i], tracks.get(tracks.size() - 2 + i));
            }
            assertEquals("Title", current(manager).getTitle());

            setCurrent(manager, null);
            // With no current playlist and no array extras, EXPAND reports ERROR with
            // ERROR_EXPANDING.
            assertBroadcast(manager, "ERROR", "ERROR_EXPANDING", run(manager, "EXPAND").get(0));
        }
    }

    @Test
    public void expandSavesAfterTheExpandedBroadcastWhenAsked() throws Exception {
        for (Class<? extends Service> manager : MANAGERS) {
            setCurrent(manager, playlist("expanded"));

            List<Intent> sent = run(manager, "EXPAND", "FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
                    "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types,
                    "SAVE_AFTER_EXPANDING", true, "FILENAME", "expanded.json");

            // Exactly two broadcasts, the expansion first and then the save, show that saving
            // follows the expansion.
            assertEquals(2, sent.size());
            assertBroadcast(manager, "PLAYLIST_EXPANDED", null, sent.get(0));
            assertBroadcast(manager, "PLAYLIST_SAVED", null, sent.get(1));
            assertEquals(PlaylistStatus.SAVED, status(manager));
            PlaylistFileStore store = new PlaylistFileStore();
            store.load(host.app, "expanded.json");
            // The file holds as many tracks as the expanded current playlist.
            assertEquals(current(manager).getTracks().size(), store.toPlaylist(host.app).getTracks().size());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        for (Class<? extends Service> manager : MANAGERS) {
            setCurrent(manager, playlist(manager.getSimpleName()));
            long before = System.currentTimeMillis();

            List<Intent> sent = run(manager, "SAVE", "FILENAME", "saved.json");

            assertBroadcast(manager, "PLAYLIST_SAVED", null, sent.get(0));
            assertEquals("saved.json", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, status(manager));
            PlaylistFileStore store = new PlaylistFileStore();
            store.load(host.app, "saved.json");
            // The stored timestamp is the time of the save, so it is not earlier than the moment
            // taken just before the job.
            assertTrue(store.timestamp >= before);
            assertEquals(manager.getSimpleName(), store.toPlaylist(host.app).getId());

            // A save without a FILENAME fails, and so does a save with no current playlist.
            assertBroadcast(manager, "ERROR", "ERROR_SAVING", run(manager, "SAVE").get(0));
            setCurrent(manager, null);
            assertBroadcast(manager, "ERROR", "ERROR_SAVING", run(manager, "SAVE", "FILENAME", "saved.json").get(0));
        }
    }

    @Test
    public void cancelEndsTheLoadOrExpansionThatFollowsIt() throws Exception {
        new PlaylistFileStore(playlist("cancelled")).save(host.app, "cancel.json");
        for (Class<? extends Service> manager : MANAGERS) {
            setCurrent(manager, playlist("current"));
            int sent = host.broadcasts().size();
            // All four starts are handed over before settling; each CANCEL stops the job after it,
            // and the CANCEL starts add no broadcasts of their own.
            host.start(host.intent(manager, prefix(manager) + "PlaylistManager.action.CANCEL"));
            host.start(withExtras(host.intent(manager, prefix(manager) + "PlaylistManager.action.LOAD"), "FILENAME", "cancel.json"));
            host.start(host.intent(manager, prefix(manager) + "PlaylistManager.action.CANCEL"));
            host.start(withExtras(host.intent(manager, prefix(manager) + "PlaylistManager.action.EXPAND"), "FILES_RES_ID", R.array.playlist_files,
                    "TITLES_RES_ID", R.array.playlist_titles, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions,
                    "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
            host.settle();

            assertBroadcast(manager, "ERROR", "CANCELLED_LOADING", host.broadcasts().get(sent));
            assertBroadcast(manager, "ERROR", "CANCELLED_EXPANDING", host.broadcasts().get(sent + 1));
            // Only the two cancellation errors were broadcast, and the current playlist kept its
            // single track.
            assertEquals(manager.getSimpleName(), sent + 2, host.broadcasts().size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));
            assertEquals("current", current(manager).getId());
            assertEquals(1, current(manager).getTracks().size());
        }
    }

    @Test
    public void statusReadersTellWhatIsStoredAndThatExpandingCountsAsLoadingAndSaving() throws Exception {
        for (Class<? extends Service> manager : MANAGERS) {
            // Status is read from the "STATUS" string in the private preferences named after the
            // manager; commit writes synchronously before each read.
            SharedPreferences preferences = host.app.getSharedPreferences(prefix(manager) + "PlaylistManager", 0);
            // Nothing is stored yet, so the reader returns UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, status(manager));
            for (PlaylistStatus stored : PlaylistStatus.values()) {
                preferences.edit().putString("STATUS", stored.name()).commit();
                assertEquals(stored, status(manager));
                boolean expanding = stored == PlaylistStatus.EXPANDING;
                assertEquals(expanding, call(manager, "isExpanding", boolean.class, host.app));
                // isLoading holds for LOADING and EXPANDING, isSaving for SAVING and EXPANDING,
                // and isExpanding only for EXPANDING.
                assertEquals(expanding || stored == PlaylistStatus.LOADING, call(manager, "isLoading", boolean.class, host.app));
                assertEquals(expanding || stored == PlaylistStatus.SAVING, call(manager, "isSaving", boolean.class, host.app));
            }
        }
    }

    @Test
    public void expanderBuildsNothingOnceCancelledOrForArraysOfDifferentLengths() {
        PlaylistExpander cancelled = new PlaylistExpander("id", "title");
        // Cancelling before build makes build return null and leaves the expander in the cancelled
        // state.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());

        PlaylistExpander uneven = new PlaylistExpander("id", "title")
                .addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[] {"", ""}, new String[] {"", ""});
        assertNull(uneven.build());
        assertTrue(uneven.isFailed());
    }
}
