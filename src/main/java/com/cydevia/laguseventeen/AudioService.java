package com.cydevia.laguseventeen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it (action START) to read
 * its state and starts it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; every change is sent as a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.cydevia.laguseventeen.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.cydevia.laguseventeen.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.cydevia.laguseventeen.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The running service, so the playlist manager's static calls can reach it.
    private static volatile AudioService instance;

    /**
     * The index PLAY starts from when neither its request nor the list's cursor names a track.
     */
    public int playIndex;
    private boolean autoStart;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean pauseWhenPrepared;

    // A PLAY that arrived before any playlist waits here for the manager to load the named list.
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
            else if (state == PlaybackState.Preparing) {
                pauseWhenPrepared = true;
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) changeTrack();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) changeTrack();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void play(final Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist == null) {
            // Sent after a download: the list is loaded first, and the track plays once it arrives.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                pendingIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }

        // PLAY for the paused track (or for no track at all) resumes it.
        if (state == PlaybackState.Paused && (index == -1 || AudioItem.isSame(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (! playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : playIndex;
        }
        playTrack(index);
    }

    /**
     * Previous and Next play the new current track, except when stopped: then only the cursor
     * moves, and the stopped state is sent again so the screen redraws its rows.
     */
    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        else {
            playTrack(playlist.currentIndex());
        }
    }

    private void playTrack(final int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) return;

        releasePlayer();
        pauseWhenPrepared = false;
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlaybackState.Preparing);

        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(broadcast);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.getItemUrl(index));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                // A file path, or the URL of a file or a live stream.
                player.setDataSource(item.file);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // setDataSource also refuses a source with IllegalArgumentException or SecurityException.
            failTrack();
        }
    }

    /**
     * Stops, then reports the error, so the screen keeps showing the message after the stop.
     */
    private void failTrack() {
        String message = getString(R.string.error_playing_track, getTrackTitle());
        stopPlayback();
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // The list carries the state too, so the screen keeps it with its list state.
        if (playlist != null) playlist.playbackState = newState;
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(broadcast);
    }

    private Intent newBroadcast(final String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // A player released by a later track or a stop may still report; only the current one counts.
        if (mp != player || state != PlaybackState.Preparing) return;
        // A PAUSE that came while preparing leaves the prepared track paused, not started.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (mp != player) return;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.currentIndex());
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        if (mp == player) failTrack();
        return true;
    }

    void setPlaylist(final Playlist newPlaylist) {
        boolean isNew = newPlaylist != null && newPlaylist != playlist;
        playlist = newPlaylist;
        if (autoStart && isNew) {
            playTrack(playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : playIndex);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        if (currentItem == null) return getString(R.string.no_track);
        String title = currentItem.title;
        return (title != null && title.length() > 0) ? title : currentItem.file;
    }

    boolean isLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return currentItem != null
                && (currentItem.type == AudioItem.AudioItemType.URL || currentItem.type == AudioItem.AudioItemType.LIVE_STREAM);
    }

    boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    void seekTo(final int ms) {
        if (! isLoaded()) return;
        player.seekTo(ms);
        Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * With auto start on, a newly set playlist starts playing at once.
     */
    void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    void applyRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager on its worker thread; the list is handed over on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        postPlaylist(loaded);
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        postPlaylist(expanded);
    }

    private static void postPlaylist(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && newPlaylist != null) service.takePlaylist(newPlaylist);
            }
        });
    }

    /**
     * The manager's list replaces the service's when it is the same playlist and still holds the
     * current track, which stays current. A list that a waiting PLAY asked for starts that track.
     */
    private void takePlaylist(final Playlist newPlaylist) {
        if (newPlaylist == playlist) return;
        if (playlist == null) {
            if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.playlistId)) {
                playlist = newPlaylist;
                pendingPlaylistId = null;
                playTrack(newPlaylist.isValidIndex(pendingIndex) ? pendingIndex : playIndex);
            }
            return;
        }
        if (! playlist.isSameAs(newPlaylist)) return;

        int index = -1;
        for (int i = 0, n = newPlaylist.size(); currentItem != null && i < n; i++) {
            if (AudioItem.isSame(newPlaylist.getItem(i), currentItem)) {
                index = i;
                break;
            }
        }
        if (currentItem != null && index == -1) return;
        if (index != -1) newPlaylist.setCurrentIndex(index);

        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) newPlaylist.shuffle();
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
    }
}
