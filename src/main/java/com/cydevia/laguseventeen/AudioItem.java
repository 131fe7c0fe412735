package com.cydevia.laguseventeen;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * AudioItem
 *   One track of a playlist: where its audio comes from (file), what the list shows (title,
 *   description) and, once looked up, its artist, album and year.
 */
public class AudioItem implements Parcelable {

    // An asset file name (in the playlist's folder), an absolute path, or an http(s) URL
    public String file;
    public String title;
    public String description;
    public AudioItemType type;

    // Filled from the track's metadata when known, otherwise null
    public String artist;
    public String album;
    public String year;

    /**
     * The names are the entries of the Audio498496_track_types array.
     */
    public enum AudioItemType {
        ASSET, FILE, URL, LIVE_STREAM;

        // A live stream has no end and no fixed length, so it is never cached or set as a sound
        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    private AudioItem() {
    }

    AudioItem(final AudioItemBuilder builder) {
        file = builder.file;
        title = builder.title;
        description = builder.description;
        type = builder.type;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    // Only a plain http(s) file can be downloaded into the cache
    public boolean isCacheable() {
        return type == AudioItemType.URL;
    }

    // Files on the web are public links, so they can be shared as text
    public boolean isShareable() {
        return type == AudioItemType.URL || type == AudioItemType.LIVE_STREAM;
    }

    /**
     * The key used to compare files and to index the cache: "http://host/a/" and " http://host/a"
     * give the same key.
     */
    public static String normalizeKey(final String key) {
        if (key == null) return "";
        String result = key.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when their normalized files match ignoring case, whatever
     * their titles say.
     */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        if (a.file == null || b.file == null) return false;
        return normalizeKey(a.file).equalsIgnoreCase(normalizeKey(b.file));
    }

    // Stands in for "no current track": its null file matches no row of any list
    public static AudioItem placeholder() {
        AudioItem item = new AudioItem();
        item.title = "";
        item.type = AudioItemType.FILE;
        return item;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(file, other.file) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        int result = (file != null) ? file.hashCode() : 0;
        result = 31 * result + ((title != null) ? title.hashCode() : 0);
        result = 31 * result + ((description != null) ? description.hashCode() : 0);
        result = 31 * result + ((type != null) ? type.hashCode() : 0);
        return result;
    }


    //---------------------------------------------------------------------------------------------------------
    // Parcelable

    protected AudioItem(final Parcel in) {
        file = in.readString();
        title = in.readString();
        description = in.readString();
        String typeName = in.readString();
        type = (typeName != null) ? AudioItemType.valueOf(typeName) : null;
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString((type != null) ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };


    //---------------------------------------------------------------------------------------------------------
    // Builder

    public static class AudioItemBuilder {
        public String file;
        public String title;
        public String description;
        public AudioItemType type;
        public String artist;
        public String album;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
