/*
 * Wraps a new Playlist that the fluent setters fill in place; build() then appends the queued
 * track arrays and returns that same object. The state moves from PENDING to RUNNING to FINISHED
 * or FAILED through PlaylistTask.setState. cancel() writes CANCELLED directly, and setState never
 * overrides that. The arrays passed to addTracks are kept by reference and read only when build()
 * runs, so changing them in between changes the result.
 */
package com.zentedor.aghaniclassic;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an expanded playlist: the values and tracks that a manager copies from its current
 * playlist, then one track for each index of the resource arrays given to addTracks. build() runs
 * on the manager's worker thread, and cancel() may be called from the main thread meanwhile.
 */
public class PlaylistExpander extends PlaylistTask {
    private final Playlist playlist;
    /**
     * Each entry holds files, titles, descriptions and types in that order, which build reads as
     * indices 0 to 3.
     */
    private final List<String[][]> addedTracks = new ArrayList<String[][]>();

    public PlaylistExpander(String id, String title) {
        playlist = new Playlist(id, title);
    }

    public PlaylistExpander setTitle(String title) {
        playlist.title = title;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        playlist.category = category;
        return this;
    }

    public PlaylistExpander setAuthor(String author) {
        playlist.author = author;
        return this;
    }

    public PlaylistExpander setCopyright(String copyright) {
        playlist.copyright = copyright;
        return this;
    }

    public PlaylistExpander setImageUrl(String imageUrl) {
        playlist.imageUrl = imageUrl;
        return this;
    }

    public PlaylistExpander setCreationTime(long creationTime) {
        playlist.creationTime = creationTime;
        return this;
    }

    public PlaylistExpander setModifiedTime(long modifiedTime) {
        playlist.modifiedTime = modifiedTime;
        return this;
    }

    public PlaylistExpander setFlags(int flags) {
        playlist.flags = flags;
        return this;
    }

    public PlaylistExpander setLocation(String location) {
        playlist.location = location;
        return this;
    }

    public PlaylistExpander setOptions(String options) {
        playlist.options = options;
        return this;
    }

    public PlaylistExpander setTiming(String timing) {
        playlist.timing = timing;
        return this;
    }

    public PlaylistExpander setAttributes(String attributes) {
        playlist.attributes = attributes;
        return this;
    }

    /**
     * The tracks that the expanded playlist keeps, copied so that the source playlist is left as
     * it is.
     */
    public PlaylistExpander setTracks(List<Playlist.Track> tracks) {
        // Clearing first makes a second setTracks replace the first rather than add to it; the
        // Track objects themselves are shared, not copied.
        playlist.tracks.clear();
        playlist.tracks.addAll(tracks);
        return this;
    }

    /**
     * Appends one track for each index of the four arrays when build() runs.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        addedTracks.add(new String[][] {files, titles, descriptions, types});
        return this;
    }

    /**
     * Returns the playlist, or null when cancelled, or when the four arrays of one addTracks call
     * differ in length (the state is then FAILED).
     */
    public Playlist build() {
        setState(TaskState.RUNNING);
        for (String[][] arrays : addedTracks) {
            String[] files = arrays[0];
            // Each group is checked when it is reached: with files of length 3 and descriptions of
            // length 2, build fails there, yet the tracks from earlier groups stay appended to the
            // playlist.
            if (arrays[1].length != files.length || arrays[2].length != files.length || arrays[3].length != files.length) {
                setState(TaskState.FAILED);
                return null;
            }
            // Cancellation is checked before each track; the outer loop keeps going but adds
            // nothing more.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Playlist.Track(files[i], arrays[1][i], arrays[2][i], arrays[3][i]));
            }
        }
        // Ignored when cancelled, so the state stays CANCELLED and null is returned.
        setState(TaskState.FINISHED);
        return isCancelled() ? null : playlist;
    }

    public void cancel() {
        // Bypasses setState, so it takes effect from any state, even FINISHED or FAILED; if
        // build() has not yet returned, it then returns null.
        state = TaskState.CANCELLED;
    }
}
