/*
 * Carries one track through the app in two forms: JSON through toJson/fromJson for stored
 * playlists, and a Parcel for intents. Both forms keep the same eight fields. The uri is the
 * track's identity. The http/https prefix decides whether the track is remote, and the Source
 * decides whether a remote track is a stream or a downloadable file.
 */
package com.obvavik.mansoursalmi;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a podcast episode, a remote file, a live stream or an asset file.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. An asset's uri is a file name inside the playlist's folder.
     */
    public enum Source {
        FILE,
        /**
         * A STREAM item is never downloadable, even when its uri is remote.
         */
        STREAM,
        ASSET;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    /**
     * The release date as the feed gives it (RFC 822), read with DateParser.
     */
    public String date;
    /**
     * Length in seconds, 0 when unknown.
     */
    public int duration;
    /**
     * FILE unless changed; every constructor call sets it again from its argument.
     */
    public Source source = Source.FILE;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * An item with no uri, which is the same track as no other.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Source.FILE);
    }

    /**
     * The first item may be null, and then no track is the same.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Not symmetric with null: areSameTrack(null, x) is false. An item with a null uri is not
        // the same track even as itself.
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Compared by uri alone. Two items with the uri "a.mp3" and different titles are the same
        // track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    private boolean isRemote() {
        // Only these exact lower-case prefixes count. Any other scheme or none, and a null uri,
        // make the item local.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file, as opposed to a stream or a local file.
     */
    public boolean isDownloadable() {
        // Example: a FILE item with an https uri is downloadable; a STREAM item with the same uri
        // is not.
        return !source.isStream() && isRemote();
    }

    public boolean isLocal() {
        // Also true for a null uri and for every asset.
        return !isRemote();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * No item is marked as played as it is, without downloading.
     */
    public boolean isCompleted() {
        return false;
    }

    /**
     * No item is barred from downloading.
     */
    public boolean isRestricted() {
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out.
        // fromJson's optString(..., null) reads them back as null.
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("album", album);
        json.put("artist", artist);
        json.put("date", date);
        json.put("duration", duration);
        // Stored by enum name and read back with valueOf. Renaming a constant makes saved JSON
        // with the old name throw IllegalArgumentException in fromJson.
        json.put("source", source.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), Source.valueOf(json.optString("source", Source.FILE.name())));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.date = json.optString("date", null);
        // A missing duration reads as 0, meaning unknown.
        item.duration = json.optInt("duration", 0);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the reads in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the first three reads give uri,
            // title and description. The source is read after the duration, matching the write
            // order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
