package com.cydevia.laguseventeen;
import android.content.Context; import java.io.IOException; import java.util.List;
public class Playlist {
    public String playlistKey, playlistId, sourceName, categoryId, groupId, subtitle; public int flags;
    public CreationMode creationMode; public String folder; public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL; public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName; public long timestamp; public List<AudioItem> items; public List<AudioItem> shuffledItems;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    Playlist() { } Playlist(PlaylistLoader loader, Context context) { }
    public int size() { return items == null ? 0 : items.size(); } public AudioItem getItem(int i) { return isValidIndex(i) ? items.get(i) : null; }
    public String getItemUrl(int i) { return null; } public int currentIndex() { return -1; } public AudioItem currentItem() { return null; }
    public void setCurrentIndex(int i) { } public boolean isValidIndex(int i) { return i >= 0 && i < size(); } public boolean isIndexPlayable(int i) { return false; }
    public boolean isSameAs(Playlist o) { return false; } public void shuffle() { } public boolean advance(AdvanceReason r) { return false; } public boolean moveToPrevious() { return false; }
    public static boolean isSavedPlaylist(Context c) { return false; } public static void ensureInitialized() { }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS } public enum ShuffleMode { SEQUENTIAL, SHUFFLE } public enum CreationMode { AUTOMATIC, MANUAL } public enum AdvanceReason { MANUAL, TRACK_ENDED }
    public static class PlaylistLoader { PlaylistLoader() { } PlaylistLoader(Playlist p) { } public volatile State state = State.IDLE; public long loadedAtMillis; public boolean isCancelled() { return false; }
        public void load(Context c, String f) throws IOException { throw new java.io.FileNotFoundException(f); } public void save(Context c, String f) throws IOException { }
        public enum State { IDLE, LOADING, PARSING, LOADED, SAVING, SAVED, FAILED, CANCELLED } }
    public static class PlaylistBuilder { PlaylistBuilder(Context c) { } PlaylistBuilder(String id, String source) { }
        public String playlistKey, categoryId, groupId, subtitle, ownerClassName; public int flags; public List<AudioItem> items; public long timestamp;
        public CreationMode creationMode; public ShuffleMode shuffleMode; public RepeatMode repeatMode; public volatile BuildState buildState = BuildState.IDLE; public volatile State state = State.IDLE;
        public Playlist build() { Playlist p = new Playlist(); p.items = items; return p; } public PlaylistBuilder build(String[] f, String[] t, String[] d, String[] ty) { return this; } public Playlist create() { return build(); }
        public void cancel() { } public boolean isCancelled() { return false; }
        public enum BuildState { IDLE, FINISHED, CANCELLED } public enum State { IDLE, BUILDING, FINISHING, FINISHED, CANCELLED } }
}
