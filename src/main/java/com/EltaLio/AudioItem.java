package com.EltaLio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it lives (uri and type), what it is called and its tags.
 */
public class AudioItem implements Parcelable {

    /** Where a track lives; the names are the values of the playlists' track type arrays. */
    public enum TrackType {
        /** A file shipped in the app's assets, uri relative to the playlist folder. */
        ASSET("asset"),
        /** A file on the device, uri is its path. */
        FILE("file"),
        /** A file on the web, played while it downloads. */
        URL("url"),
        /** A live stream on the web: no end, no file to keep. */
        LIVE_STREAM("live"),
        /** A podcast feed on the web: its episodes become the tracks when the playlist is expanded. */
        PODCAST("podcast");

        /**
         * Matched against the track type arrays' strings, ignoring case.
         */
        final String resourceName;

        TrackType(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type a track type array names; an unknown name counts as an asset. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.resourceName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // Unknown or null names fall back to ASSET.
            return ASSET;
        }
    }

    /**
     * Every text is "" and the type is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one item that stands for "no track"; it matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are given and name the same track (same uri and title). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        // Compares only uri and title; description, type and tags are ignored. A null argument
        // gives false.
        return a == b || (a.uri.equals(b.uri) && a.title.equals(b.title));
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a track on the web (http or https). */
    public boolean isRemote() {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True for a web track whose uri names a file, which can be kept in the cache. */
    public boolean isDownloadable() {
        if (!isRemote()) {
            return false;
        }
        String path = android.net.Uri.parse(uri).getLastPathSegment();
        return path != null && path.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel: uri, title, description, type name, artist,
        // album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
