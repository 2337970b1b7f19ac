/*
 * Holds tracks in a private list with one current index that is either -1 or valid;
 * setCurrentIndex, advance and moveToPrevious are the only ways to change it. PlaylistExpander
 * builds a Playlist from parallel string arrays, fetching RSS feeds over HTTP for podcast entries.
 * PlaylistLoader writes a Playlist as one JSON object to a file in the app's files folder and
 * reads it back through toJson and fromJson. Both helpers publish volatile pending, running and
 * cancel flags, so another thread can poll or stop them while a worker thread does the job.
 */
package com.obvavik.mansoursalmi;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes. Built by
 * PlaylistExpander from the resource arrays, saved and loaded by PlaylistLoader.
 */
public class Playlist {

    /**
     * Track type (entry of a track types array) naming an RSS podcast feed, which is expanded
     * into one track per episode.
     */
    public static final String TRACK_TYPE_PODCAST = "podcast";
    /**
     * Track type of a live stream.
     */
    public static final String TRACK_TYPE_STREAM = "stream";
    /**
     * Track type of a file in the playlist's assets folder. Any other type ("file") is a remote
     * audio file.
     */
    public static final String TRACK_TYPE_ASSET = "asset";

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        MANUAL
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum PlaylistAction {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by all playlists and created lazily. advance calls ensureInitialized before every
     * shuffle pick, so it is never used while still null.
     */
    private static Random random;

    public String id;
    public String title;
    /**
     * The assets folder of asset tracks.
     */
    public String folder;
    /**
     * The enums are saved by constant name. A saved name that no longer exists makes fromJson
     * throw IllegalArgumentException, which readFile records as a failed read.
     */
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Class name of the activity that shows one track of this playlist.
     */
    public String sourceClassName;
    /**
     * Simple class name of the activity the playlist was built for.
     */
    public String sourceId;
    // Kept as they are by the playlist managers when they expand a playlist.
    public String metadata;
    public String defaults;
    public String options;
    public String properties;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String artist;
    public String album;
    public String artwork;

    /**
     * Filled only by fromJson and PlaylistExpander.build; no shown code removes items.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Always -1 or a valid index into items: setCurrentIndex maps out-of-range values to -1, and
     * advance and moveToPrevious only store in-range values.
     */
    private int currentIndex = -1;

    /**
     * Sets up the generator that shuffled playlists pick their next track with.
     */
    public static synchronized void ensureInitialized() {
        // synchronized so that two threads arriving together create only one generator.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the track arrays hold a podcast feed, which must be read before the playlist has
     * its episodes.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // Stops at the shorter array, and a podcast entry with an empty file is ignored. Example:
        // types {"file","podcast"} with files {"a.mp3",""} gives false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TRACK_TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item, or null when the index is out of range (-1 included).
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a track whose uri is null. With duplicates, the
            // first match wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the current index, -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with 3 items, setCurrentIndex(5) and setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // The -1 test keeps isCurrent(-1) false when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Playlists are the same when their ids are; a reloaded or expanded copy is the same playlist.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so a playlist without an id is not even the same playlist as
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether other is this very object.
     */
    public boolean isSameAs(Object other) {
        // Reference identity, unlike isSamePlaylist, which compares ids.
        return this == other;
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one, back to
     * the first after the last only when repeating all tracks. A track that ended is played again
     * when repeating one track.
     * @return false when there is no next track; the current one is then kept.
     */
    public boolean advance(PlaylistAction action) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Only an automatic move repeats the track; a manual next still moves on. With no current
        // track this falls through to a normal pick.
        if (action == PlaylistAction.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int next;
        // Shuffle with a single track falls through to the sequential branch. There, with repeat
        // off, that one track yields false.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            ensureInitialized();
            if (currentIndex == -1) {
                next = random.nextInt(count);
            } else {
                // Picks among the count-1 other tracks and then steps over the current one.
                // Example: with count 4 and current 1, nextInt(3) gives 0, 1 or 2, which become 0,
                // 2 or 3, so the current track is never picked. Shuffle never returns false and
                // ignores repeatMode.
                next = random.nextInt(count - 1);
                if (next >= currentIndex) {
                    next++;
                }
            }
        } else {
            // From -1 this gives 0, so the first call starts at the first track.
            next = currentIndex + 1;
            if (next >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before the current one, to the last from the first only when repeating
     * all tracks.
     * @return false when there is no previous track.
     */
    public boolean moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Previous ignores shuffle. From -1 it gives -2, which leads to the last track when
        // repeating all, and to false otherwise.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = count - 1;
        }
        currentIndex = previous;
        return true;
    }

    /**
     * JSONObject.put with a null value stores no key, so null fields are simply absent from the
     * file. fromJson's optString(name, null) turns them back into null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("type", type.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("playerState", playerState.name());
        json.put("sourceClassName", sourceClassName);
        json.put("sourceId", sourceId);
        json.put("metadata", metadata);
        json.put("defaults", defaults);
        json.put("options", options);
        json.put("properties", properties);
        json.put("description", description);
        json.put("imageUrl", imageUrl);
        json.put("author", author);
        json.put("category", category);
        json.put("artist", artist);
        json.put("album", album);
        json.put("artwork", artwork);
        // The index is saved as it is and checked against the item count again when read.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        // A missing enum key throws JSONException, and an unknown name throws
        // IllegalArgumentException. readFile catches both and marks the read as failed.
        playlist.type = PlaylistType.valueOf(json.getString("type"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        playlist.sourceClassName = json.optString("sourceClassName", null);
        playlist.sourceId = json.optString("sourceId", null);
        playlist.metadata = json.optString("metadata", null);
        playlist.defaults = json.optString("defaults", null);
        playlist.options = json.optString("options", null);
        playlist.properties = json.optString("properties", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.artwork = json.optString("artwork", null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        // Set after the items are added, so the range check sees the full list. Example: a saved 5
        // with 3 items becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Saves a playlist to, or reads one from, a JSON file in the app's files folder. One loader
     * does one read or one write.
     */
    public static class PlaylistLoader {

        public enum CancelState {
            NONE,
            CANCELLED
        }

        /**
         * Set to CANCELLED to stop a read; the read then returns without a playlist.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /**
         * Modification time of the file read or written, in milliseconds since the epoch.
         */
        public long lastModified;

        /**
         * null for a loader made to read.
         */
        private final Playlist playlist;
        /**
         * Set only by a parse that succeeds.
         */
        private Playlist loaded;
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Set only when the text cannot be turned into a playlist. A cancelled read leaves it
         * false, and loaded stays null.
         */
        private boolean failed;

        /**
         * A loader that reads a playlist.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that writes the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is no playlist leaves hasFailed() true.
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void readFile(Context context, String filename) throws IOException {
            // running is cleared in the finally block, so it drops back to false even when the
            // file is missing or the read throws.
            pending = false;
            running = true;
            try {
                File file = new File(context.getFilesDir(), filename);
                StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException here, out of readFile, with running
                // already reset by the finally block.
                Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    int count;
                    // Cancel is checked before each 8192-char read, so a cancelled read stops
                    // within one buffer. The parse below is then skipped.
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // Recorded even when the read was cancelled.
                lastModified = file.lastModified();
                if (!isCancelled()) {
                    try {
                        loaded = fromJson(new JSONObject(text.toString()));
                    } catch (JSONException | IllegalArgumentException e) {
                        // Bad JSON or an unknown enum name is logged and recorded in failed, not
                        // thrown.
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
        }

        /**
         * Writes the playlist given to the constructor, replacing the file.
         */
        public void writeFile(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                String text;
                try {
                    text = playlist.toJson().toString();
                } catch (JSONException e) {
                    // Wrapped so that callers handle a single exception type for every write
                    // failure.
                    throw new IOException(e);
                }
                File file = new File(context.getFilesDir(), filename);
                // FileOutputStream empties an existing file before the text is written.
                Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                lastModified = file.lastModified();
            } finally {
                running = false;
            }
        }

        /**
         * @return the playlist read, null before a successful read.
         */
        public Playlist toPlaylist(Context context) {
            // Returns what the last successful readFile stored.
            return loaded;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True until the read or write starts.
         */
        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types).
     * A podcast track is an RSS feed, read over HTTP when building, that gives one track per
     * episode; build() then must not run on the main thread.
     */
    public static class PlaylistExpander {

        /**
         * The assets folder of asset tracks.
         */
        public String path;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class name of the activity that shows one track.
         */
        public String activityName;
        public String metadata;
        public String defaults;
        public String options;
        public String properties;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String artist;
        public String album;
        public String artwork;

        private final String id;
        private final String title;
        /**
         * Empty by default, so build() without addTracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * The volatile flags are written by the thread running build() and read by other threads;
         * cancelled is also written by cancel().
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Holds the feed connection being read, so cancel() on another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /**
         * An expander for the given activity; its simple class name is the playlist's id.
         */
        public PlaylistExpander(Context context) {
            // The title is left null.
            this(context.getClass().getSimpleName(), null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            return addTracks(context.getResources().getStringArray(filesId),
                    context.getResources().getStringArray(titlesId),
                    context.getResources().getStringArray(descriptionsId),
                    context.getResources().getStringArray(typesId));
        }

        /**
         * The arrays run in parallel; a missing title, description or type is read as empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are stored as they are, not copied, and files sets the track count. A
            // null titles, descriptions or trackTypes array reads as empty through element(), but
            // files must not be null.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return the playlist, or null when a feed could not be read or the expander was
         * cancelled.
         */
        public Playlist build() {
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                // The sourceId is the same string as the id.
                playlist.sourceId = id;
                playlist.folder = path;
                playlist.type = type;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.sourceClassName = activityName;
                playlist.metadata = metadata;
                playlist.defaults = defaults;
                playlist.options = options;
                playlist.properties = properties;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.category = category;
                playlist.artist = artist;
                playlist.album = album;
                playlist.artwork = artwork;
                // Cancel is checked between entries, and a podcast entry can add many tracks or
                // none.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String trackType = element(trackTypes, i);
                    if (TRACK_TYPE_PODCAST.equals(trackType)) {
                        readFeed(files[i], playlist.items);
                    } else {
                        // "stream" maps to STREAM and "asset" to ASSET. Anything else, including
                        // an empty or missing type, maps to FILE.
                        AudioItem.Source source = TRACK_TYPE_STREAM.equals(trackType) ? AudioItem.Source.STREAM
                                : TRACK_TYPE_ASSET.equals(trackType) ? AudioItem.Source.ASSET : AudioItem.Source.FILE;
                        playlist.items.add(new AudioItem(files[i], element(titles, i), element(descriptions, i), source));
                    }
                }
                // A cancel that arrives during the last entry still yields null.
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        private static String element(String[] array, int index) {
            // Example: with titles of length 2, element(titles, 3) is "".
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * Adds one track per item of the feed that has an enclosure.
         */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            // openConnection does not connect yet. The field is set before connect(), so a cancel
            // can already disconnect during connecting.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            this.connection = connection;
            try {
                connection.connect();
                // a cancel that came before the connection was made could not disconnect it
                if (cancelled) {
                    return;
                }
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                int event;
                while (!cancelled && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // itunes:duration comes with the iTunes namespace, the other tags with none
                        boolean plain = "".equals(parser.getNamespace());
                        // A new item starts at each plain <item>, and later tags fill it until
                        // </item>. Tags before the first item belong to the channel and are
                        // skipped, because item is still null.
                        if (plain && "item".equals(name)) {
                            item = new AudioItem(null, null, null, AudioItem.Source.FILE);
                        } else if (item == null) {
                            // channel tags
                        } else if (plain && "title".equals(name)) {
                            // nextText reads up to this element's end tag; the text is trimmed.
                            item.title = parser.nextText().trim();
                        } else if (plain && "description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if (plain && "pubDate".equals(name)) {
                            item.date = parser.nextText().trim();
                        } else if (plain && "enclosure".equals(name)) {
                            // getAttributeValue returns null when there is no url attribute, and
                            // the item is then dropped at </item>.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (!plain && "duration".equals(name)) {
                            // Matches "duration" in any non-empty namespace, such as
                            // itunes:duration.
                            item.duration = parseDuration(parser.nextText().trim());
                        }
                    } else if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())) {
                        // Only items with an enclosure URL become tracks.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a cancel disconnects the connection, which breaks off the read, with either
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // Always disconnects and clears the field, so a later cancel() does not touch a
                // finished connection.
                connection.disconnect();
                this.connection = null;
            }
        }

        /**
         * Reads "HH:MM:SS", "MM:SS" or plain seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part shifts the total by 60. Example: "1:02:03" gives
                    // ((0*60+1)*60+2)*60+3 = 3723, "95" gives 95, and "" or "1:xx" gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Stops the build; a feed being read is disconnected.
         */
        public void cancel() {
            // The flag is set first and then whatever connection is current is disconnected. If
            // readFeed had not stored its connection yet, its check right after connect() catches
            // the flag.
            cancelled = true;
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * True until build() starts.
         */
        public boolean isPending() {
            return pending;
        }
    }
}
