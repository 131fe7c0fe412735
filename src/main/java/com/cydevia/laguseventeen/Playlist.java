package com.cydevia.laguseventeen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Playlist
 *   The tracks of a screen, the order they play in (sequential or shuffled), the repeat mode and
 *   the list cursor. A playlist is built from the screen's track arrays (PlaylistBuilder) or read
 *   back from the file it was saved to (PlaylistLoader).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum CreationMode { AUTOMATIC, MANUAL }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String playlistKey;
    public String playlistId;
    public String sourceName;
    public String categoryId;
    public String groupId;
    public String subtitle;
    public int flags;
    public CreationMode creationMode;
    // The asset folder that holds the ASSET tracks
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public long timestamp;
    public List<AudioItem> items;
    // The same items in shuffled play order, or null until the list is first shuffled
    public List<AudioItem> shuffledItems;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Index into items of the list cursor, -1 when there is none
    private int currentIndex = -1;

    private static Random random;


    //---------------------------------------------------------------------------------------------------------
    // Constructors

    private Playlist() {
    }

    /**
     * Takes over the playlist that the loader read from its file.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        Playlist loaded = loader.playlist;
        if (loaded != null) {
            playlistKey = loaded.playlistKey;
            playlistId = loaded.playlistId;
            sourceName = loaded.sourceName;
            categoryId = loaded.categoryId;
            groupId = loaded.groupId;
            subtitle = loaded.subtitle;
            flags = loaded.flags;
            creationMode = loaded.creationMode;
            folder = loaded.folder;
            shuffleMode = loaded.shuffleMode;
            repeatMode = loaded.repeatMode;
            ownerClassName = loaded.ownerClassName;
            timestamp = loaded.timestamp;
            items = loaded.items;
            shuffledItems = loaded.shuffledItems;
            playbackState = loaded.playbackState;
            currentIndex = loaded.currentIndex;
        }
    }

    // The random source of shuffle() is made once, on first use
    public static void ensureInitialized() {
        synchronized (Playlist.class) {
            if (random == null) random = new Random();
        }
    }

    // This app's screen keeps its list as a saved playlist, loaded, rebuilt and saved by the playlist manager
    public static boolean isSavedPlaylist(final Context context) {
        return true;
    }


    //---------------------------------------------------------------------------------------------------------
    // Items and the list cursor

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * An asset track is found in the playlist's folder ("Audio498496/tone_a.wav"); any other track's
     * file is already a path or URL.
     */
    public String getItemUrl(final int index) {
        AudioItem item = getItem(index);
        if (item == null) return null;
        if (item.isAsset() && folder != null && folder.length() > 0) return folder + "/" + item.file;
        return item.file;
    }

    // A track without a file has nothing to play
    public boolean isIndexPlayable(final int index) {
        AudioItem item = getItem(index);
        return item != null && item.file != null && item.file.length() > 0;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    // An index outside the list is ignored, -1 clears the cursor
    public void setCurrentIndex(final int index) {
        if (index == -1 || isValidIndex(index)) currentIndex = index;
    }

    // Playlists are the same when they share an id, even if one was rebuilt or reloaded
    public boolean isSameAs(final Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }


    //---------------------------------------------------------------------------------------------------------
    // Play order

    public void shuffle() {
        ensureInitialized();
        List<AudioItem> order = (items != null) ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        Collections.shuffle(order, random);
        shuffledItems = order;
    }

    /**
     * MANUAL moves to the next track in play order and wraps at the end. TRACK_ENDED follows the
     * repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF returns false after the last track.
     */
    public boolean advance(final AdvanceReason reason) {
        int n = size();
        if (n == 0) return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= n) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = indexAtPosition(position);
        return true;
    }

    // Moves to the previous track in play order, wrapping to the last one
    public boolean moveToPrevious() {
        int n = size();
        if (n == 0) return false;
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) position = n - 1;
        currentIndex = indexAtPosition(position);
        return true;
    }

    // A shuffle order that no longer fits the items (none yet, or the items changed) is made anew
    private boolean isShuffledOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        if (shuffledItems == null || shuffledItems.size() != size()) shuffle();
        return true;
    }

    private int orderPosition(final int index) {
        if (!isValidIndex(index)) return -1;
        if (isShuffledOrder()) {
            int position = shuffledItems.indexOf(items.get(index));
            if (position != -1) return position;
        }
        return index;
    }

    private int indexAtPosition(final int position) {
        if (isShuffledOrder()) {
            int index = items.indexOf(shuffledItems.get(position));
            if (index != -1) return index;
        }
        return position;
    }


    //---------------------------------------------------------------------------------------------------------
    // PlaylistLoader: save and load of a playlist file (plain JSON in the app's private files)

    public static class PlaylistLoader {

        public enum State { IDLE, LOADING, PARSING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        // Written by the manager's cancel from another thread, hence volatile
        public volatile State state = State.IDLE;
        // When the playlist in the file was saved
        public long loadedAtMillis;

        // The playlist to save, or the one read by load()
        private Playlist playlist;

        private static final String KEY_SAVED_AT = "savedAt";

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A cancel between the steps leaves the loader CANCELLED without a playlist. A file that is
         * not a playlist fails with an IOException.
         */
        public void load(final Context context, final String fileName) throws IOException {
            if (isCancelled()) return;
            state = State.LOADING;
            String text;
            try {
                text = readText(context.openFileInput(fileName));
            } catch (IOException e) {
                if (!isCancelled()) state = State.FAILED;
                throw e;
            }
            if (isCancelled()) return;
            state = State.PARSING;
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                long savedAt = json.getLong(KEY_SAVED_AT);
                if (isCancelled()) return;
                playlist = loaded;
                loadedAtMillis = savedAt;
                state = State.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) state = State.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        // Writes the playlist with the time of this save, which a later load reports as loadedAtMillis
        public void save(final Context context, final String fileName) throws IOException {
            if (playlist == null) throw new IOException("No playlist to save");
            state = State.SAVING;
            long savedAt = System.currentTimeMillis();
            OutputStream out = null;
            try {
                JSONObject json = toJson(playlist);
                json.put(KEY_SAVED_AT, savedAt);
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes("UTF-8"));
                loadedAtMillis = savedAt;
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist not saved: " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                if (out != null) out.close();
            }
        }

        private static String readText(final InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(final Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("playlistKey", p.playlistKey);
            json.put("playlistId", p.playlistId);
            json.put("sourceName", p.sourceName);
            json.put("categoryId", p.categoryId);
            json.put("groupId", p.groupId);
            json.put("subtitle", p.subtitle);
            json.put("flags", p.flags);
            json.put("creationMode", (p.creationMode != null) ? p.creationMode.name() : null);
            json.put("folder", p.folder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("ownerClassName", p.ownerClassName);
            json.put("timestamp", p.timestamp);
            json.put("currentIndex", p.currentIndex);
            json.put("playbackState", p.playbackState.name());
            json.put("items", itemsToJson(p.items));
            json.put("shuffledItems", itemsToJson(p.shuffledItems));
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.playlistKey = string(json, "playlistKey");
            p.playlistId = string(json, "playlistId");
            p.sourceName = string(json, "sourceName");
            p.categoryId = string(json, "categoryId");
            p.groupId = string(json, "groupId");
            p.subtitle = string(json, "subtitle");
            p.flags = json.optInt("flags");
            String creationMode = string(json, "creationMode");
            p.creationMode = (creationMode != null) ? CreationMode.valueOf(creationMode) : null;
            p.folder = string(json, "folder");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.ownerClassName = string(json, "ownerClassName");
            p.timestamp = json.optLong("timestamp");
            p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            p.items = itemsFromJson(json.optJSONArray("items"));
            p.shuffledItems = itemsFromJson(json.optJSONArray("shuffledItems"));
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        private static JSONArray itemsToJson(final List<AudioItem> items) throws JSONException {
            if (items == null) return null;
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject json = new JSONObject();
                json.put("file", item.file);
                json.put("title", item.title);
                json.put("description", item.description);
                json.put("type", (item.type != null) ? item.type.name() : null);
                json.put("artist", item.artist);
                json.put("album", item.album);
                json.put("year", item.year);
                array.put(json);
            }
            return array;
        }

        private static List<AudioItem> itemsFromJson(final JSONArray array) throws JSONException {
            if (array == null) return null;
            List<AudioItem> items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                builder.file = string(json, "file");
                builder.title = string(json, "title");
                builder.description = string(json, "description");
                String type = string(json, "type");
                builder.type = (type != null) ? AudioItem.AudioItemType.valueOf(type) : null;
                builder.artist = string(json, "artist");
                builder.album = string(json, "album");
                builder.year = string(json, "year");
                items.add(builder.build());
            }
            return items;
        }

        // A null value is left out of the file, so an absent key reads back as null
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }


    //---------------------------------------------------------------------------------------------------------
    // PlaylistBuilder: a new playlist from the screen's settings or from its four track arrays

    public static class PlaylistBuilder {

        public enum BuildState { IDLE, FINISHED, CANCELLED }
        public enum State { IDLE, BUILDING, FINISHING, FINISHED, CANCELLED }

        public String playlistKey;
        public String categoryId;
        public String groupId;
        public String subtitle;
        public String ownerClassName;
        public int flags;
        public List<AudioItem> items;
        public long timestamp;
        public CreationMode creationMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        // buildState is the screen's own build loop, state the manager's build from the arrays
        public volatile BuildState buildState = BuildState.IDLE;
        public volatile State state = State.IDLE;

        private String playlistId;
        private String sourceName;
        private String folder;

        // The screen's playlist: named after the screen, whose asset folder holds the tracks
        PlaylistBuilder(final Context context) {
            sourceName = context.getClass().getSimpleName();
            folder = sourceName;
        }

        PlaylistBuilder(final String playlistId, final String sourceName) {
            this.playlistId = playlistId;
            this.playlistKey = playlistId;
            this.sourceName = sourceName;
            this.folder = sourceName;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.playlistKey = playlistKey;
            p.playlistId = (playlistId != null) ? playlistId : playlistKey;
            p.sourceName = sourceName;
            p.categoryId = categoryId;
            p.groupId = groupId;
            p.subtitle = subtitle;
            p.flags = flags;
            p.creationMode = creationMode;
            p.folder = folder;
            if (shuffleMode != null) p.shuffleMode = shuffleMode;
            if (repeatMode != null) p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.timestamp = timestamp;
            p.items = items;
            p.currentIndex = (p.size() > 0) ? 0 : -1;
            if (p.shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            return p;
        }

        /**
         * Fills the items from the four arrays, one track per index. Arrays of unequal length give
         * no items. A cancel stops the build; create() then gives nothing.
         */
        public PlaylistBuilder build(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (isCancelled()) return this;
            state = State.BUILDING;
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                List<AudioItem> list = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) return this;
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.file = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
                    list.add(itemBuilder.build());
                }
                items = list;
            }
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) state = State.FINISHING;
            return this;
        }

        public Playlist create() {
            if (isCancelled()) return null;
            Playlist p = build();
            if (isCancelled()) return null;
            state = State.FINISHED;
            buildState = BuildState.FINISHED;
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED || buildState == BuildState.CANCELLED;
        }
    }
}
