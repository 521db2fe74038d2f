/*
 * A plain data holder whose fields are package-private, so PlaylistExpander and PlaylistFileStore
 * fill them in directly while other code reads them through getters. The id is fixed at
 * construction; every other field may stay null or 0 when its source has no value. getTracks
 * returns the live list, so changes made through it change the playlist.
 */
package com.zentedor.aghaniclassic;

import java.util.ArrayList;
import java.util.List;

/**
 * One playlist: its id, the metadata that the playlist managers copy, and its tracks. Built by
 * PlaylistExpander and PlaylistFileStore.
 */
public class Playlist {
    /**
     * One track, holding the values of the four resource arrays at one index.
     */
    public static class Track {
        private final String file;
        private final String title;
        private final String description;
        private final String type;

        /**
         * Fixed once built, so track objects can be shared between playlists, as
         * PlaylistExpander.setTracks does.
         */
        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }

        public String getFile() {
            return file;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * The one field that never changes; the setters of PlaylistExpander leave it alone.
     */
    final String id;
    String title;
    String description;
    String category;
    String author;
    String copyright;
    String imageUrl;
    /**
     * Saved and read back as JSON numbers by PlaylistFileStore, and 0 when never set.
     */
    long creationTime;
    long modifiedTime;
    int flags;
    String location;
    String options;
    String timing;
    String attributes;
    /**
     * The reference is final; the builders replace or append its contents but never reassign it.
     */
    final List<Track> tracks = new ArrayList<Track>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getAuthor() {
        return author;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public int getFlags() {
        return flags;
    }

    public String getLocation() {
        return location;
    }

    public String getOptions() {
        return options;
    }

    public String getTiming() {
        return timing;
    }

    public String getAttributes() {
        return attributes;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
