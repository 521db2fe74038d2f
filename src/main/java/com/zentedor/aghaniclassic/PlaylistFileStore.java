/*
 * Handles one playlist file in two directions: a store built without arguments loads a file and
 * converts it with toPlaylist, while a store built with a Playlist saves that playlist. load must
 * succeed before toPlaylist is called, since toPlaylist reads the parsed object kept in loaded.
 * Both directions use UTF-8 JSON among the app's private files. The state goes RUNNING and then
 * FINISHED, or FAILED for bad JSON. A null field is left out of the saved object by JSONObject.put
 * and comes back as null through optString's fallback, so nulls survive the round trip.
 */
package com.zentedor.aghaniclassic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes one playlist file among the app's private files: a JSON object holding every
 * field of the playlist, its tracks, and the time at which it was saved.
 */
public class PlaylistFileStore extends PlaylistTask {
    /** When the loaded file was saved, in ms. */
    public long timestamp;

    /**
     * Set only by the second constructor; save needs it.
     */
    private Playlist playlist;
    /**
     * Null until load parses a file; toPlaylist needs it non-null.
     */
    private JSONObject loaded;

    public PlaylistFileStore() {
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException for a failed read. Content
     * that is not a playlist leaves the store FAILED.
     */
    public void load(Context context, String filename) throws IOException {
        setState(TaskState.RUNNING);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // A missing file throws here, before any parsing, and the state stays RUNNING, so callers
        // learn of it from the exception alone.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                content.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            // The bytes are collected first and decoded once, so a multi-byte character split
            // across two reads is still decoded correctly.
            loaded = new JSONObject(content.toString("UTF-8"));
            // A file without a timestamp is rejected: getLong throws JSONException and the state
            // becomes FAILED.
            timestamp = loaded.getLong("timestamp");
            setState(TaskState.FINISHED);
        } catch (JSONException e) {
            setState(TaskState.FAILED);
        }
    }

    /**
     * The loaded playlist, every field and track.
     */
    public Playlist toPlaylist(Context context) {
        Playlist result = new Playlist(loaded.optString("id", null), loaded.optString("title", null));
        result.description = loaded.optString("description", null);
        result.category = loaded.optString("category", null);
        result.author = loaded.optString("author", null);
        result.copyright = loaded.optString("copyright", null);
        result.imageUrl = loaded.optString("imageUrl", null);
        // Missing numbers read as 0, which matches a Playlist whose times and flags were never
        // set.
        result.creationTime = loaded.optLong("creationTime");
        result.modifiedTime = loaded.optLong("modifiedTime");
        result.flags = loaded.optInt("flags");
        result.location = loaded.optString("location", null);
        result.options = loaded.optString("options", null);
        result.timing = loaded.optString("timing", null);
        result.attributes = loaded.optString("attributes", null);
        JSONArray tracks = loaded.optJSONArray("tracks");
        // A file with no tracks array yields a playlist with no tracks.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            result.tracks.add(new Playlist.Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
        return result;
    }

    /**
     * Writes the playlist with the current time as its timestamp.
     */
    public void save(Context context, String filename) throws IOException {
        setState(TaskState.RUNNING);
        try {
            JSONArray tracks = new JSONArray();
            for (Playlist.Track track : playlist.getTracks()) {
                // Track fields that are null are left out of the object and read back as null.
                tracks.put(new JSONObject().put("file", track.getFile()).put("title", track.getTitle())
                        .put("description", track.getDescription()).put("type", track.getType()));
            }
            // timestamp is the time of this save in ms and is what load later exposes as
            // timestamp; it is separate from the playlist's modifiedTime.
            JSONObject json = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("id", playlist.getId())
                    .put("title", playlist.getTitle())
                    .put("description", playlist.getDescription())
                    .put("category", playlist.getCategory())
                    .put("author", playlist.getAuthor())
                    .put("copyright", playlist.getCopyright())
                    .put("imageUrl", playlist.getImageUrl())
                    .put("creationTime", playlist.getCreationTime())
                    .put("modifiedTime", playlist.getModifiedTime())
                    .put("flags", playlist.getFlags())
                    .put("location", playlist.getLocation())
                    .put("options", playlist.getOptions())
                    .put("timing", playlist.getTiming())
                    .put("attributes", playlist.getAttributes())
                    .put("tracks", tracks);
            // MODE_PRIVATE replaces any existing file of that name. A write failure propagates as
            // an IOException with the state left RUNNING.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(TaskState.FINISHED);
        } catch (JSONException e) {
            setState(TaskState.FAILED);
            throw new IOException(e);
        }
    }
}
