package com.cydevia.laguseventeen;
import android.app.Service; import android.content.Intent; import android.os.IBinder;
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped } public int playIndex; private Playlist playlist;
    void setPlaylist(Playlist p) { playlist = p; } Playlist getPlaylist() { return playlist; } AudioItem getCurrentItem() { return null; } String getTrackTitle() { return ""; }
    boolean isLoaded() { return false; } boolean isPlaying() { return false; } boolean isPaused() { return false; } boolean isStreaming() { return false; } boolean isActive() { return false; }
    PlaybackState getPlaybackState() { return PlaybackState.Stopped; } int getDuration() { return -1; } int getPosition() { return -1; } void seekTo(int ms) { } void setAutoStart(boolean b) { } void applyRepeatMode(Playlist.RepeatMode m) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; } Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    String getPlayAction() { return "com.cydevia.laguseventeen.audio.action.PLAY"; } String getPauseAction() { return "com.cydevia.laguseventeen.audio.action.PAUSE"; } String getStopAction() { return "com.cydevia.laguseventeen.audio.action.STOP"; }
    String getPrevAction() { return "com.cydevia.laguseventeen.audio.action.PREVIOUS"; } String getNextAction() { return "com.cydevia.laguseventeen.audio.action.NEXT"; }
    static void onPlaylistLoaded(Playlist p) { } static void onPlaylistExpanded(Playlist p) { }
    @Override public IBinder onBind(Intent i) { return new LocalBinder<AudioService>(this); }
}
