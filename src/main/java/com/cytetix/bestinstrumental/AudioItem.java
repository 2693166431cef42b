/*
 * A track of a playlist, passed between components as a Parcelable. Identity is the pair of url
 * and type, which isSameAs and areSame compare; title, description and the metadata fields play no
 * part. The parcel holds six strings followed by the type's name, and createFromParcel reads them
 * back in the same order.
 */
package com.cytetix.bestinstrumental;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the url is the file name inside the playlist's folder;
 * for every other type it is the address the track is played or fetched from. Any field may be
 * null.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the track-type strings of the resource arrays, in
     * upper case.
     */
    public enum TrackType {
        /** A file in the app's assets. */
        ASSET,
        /** An audio file by URL, which can be downloaded to the cache. */
        REMOTE,
        /** A live stream: it has no end and cannot be cached. */
        STREAM,
        /** An M3U playlist by URL, replaced by its entries when the list is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a type string such as "asset" or "stream". Unknown or missing text is REMOTE. */
        public static TrackType parse(String text) {
            // Matching ignores case, so "Asset" and "ASSET" both give ASSET. A null text matches
            // no constant, because equalsIgnoreCase(null) is false.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    public String title;
    public String url;
    public String description;
    /**
     * Not set by the constructor; album, artist and year stay null unless they are assigned or
     * read from a parcel.
     */
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String title, String url, String description, TrackType type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    /** A stand-in for "no item": it has no url, so it is the same as no track. */
    public static AudioItem empty() {
        return new AudioItem("", null, "", TrackType.REMOTE);
    }

    /** Asset items are opened with getAssets().openFd(folder + "/" + url). */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded to the cache; live streams and assets cannot. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** True when the url is an address others can open, that is for any non-asset track. */
    public boolean hasShareableUrl() {
        // An empty url counts as not shareable, just like a null one.
        return !isAsset() && url != null && url.length() > 0;
    }

    /** The same track: the same url and type. An item without a url is the same as nothing. */
    public boolean isSameAs(AudioItem other) {
        // With a null url the item matches nothing, not even itself, so areSame(a, a) is false for
        // such a non-null a.
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    /** Like isSameAs, but either item may be null; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // type is written by name, or null; the reader's valueOf expects those same constant
        // names.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads give title, url and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A name with no matching constant makes valueOf throw IllegalArgumentException.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
