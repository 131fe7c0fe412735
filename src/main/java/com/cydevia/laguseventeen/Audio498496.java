/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with
 * per-track caching done by a bound AudioCacheService. The list is either built in onCreate from
 * four parallel string-array resources or obtained from the Audio498496_PlaylistManager service,
 * whose results arrive as local broadcasts handled by PlaylistManagerReceiver. Both services and
 * the three receivers are bound or registered in onStart and released in onStop. Player broadcasts
 * update the seek bar, time labels, title and play/pause buttons, while shuffle and repeat choices
 * are stored in SharedPreferences and pushed to both the activity's playlist and the service's.
 * Long-pressing a row offers sound setting after write-settings and storage permission steps,
 * sharing, cache actions and a track info dialog filled by background lookup tasks.
 */
package com.cydevia.laguseventeen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and, through PlaylistAdapter's two listener
 * interfaces, receives row taps and fills each row's context menu. Most actions check audioService
 * and playlist for null first, because the service arrives asynchronously after binding and the
 * list may still be loading in the playlist manager.
 */
public class Audio498496 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio498496_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Starting value for the five feature flags declared further down. No code in this class
     * assigns it or those flags after declaration, so ringtone, notification, alarm, share and the
     * share menu entry all stay enabled.
     */
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it from AppConfig, and it is
     * then passed to AppConfig.getShareTitle when a share message needs a fallback title.
     */
    int themeId = -1;

    /**
     * Builds the name by lower-casing the type, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Opens the private preferences file named by PREFS_KEY. The repeat and shuffle modes live
     * here; the list scroll position and current track are stored separately, in the activity's
     * own getPreferences file, by saveListState.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to the name of OFF when the key is absent, so
     * a fresh install yields OFF rather than null. A stored string that names no RepeatMode
     * constant makes valueOf throw IllegalArgumentException. Null is returned only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String name = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(name);
        }
        return savedMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String name = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(name);
        }
        return savedMode;
    }

    /**
     * Stored preferences win. The fallback chain of playlist, then service, then OFF is reached
     * only when loadSavedRepeatMode returned null, which with the OFF default happens only if the
     * preferences object itself is missing. Every repeat decision in this class (button cycling,
     * menu checks, playlist building) goes through here.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same resolution order as resolveRepeatMode: stored shuffle mode first, then the playlist's
     * mode, then the service's, then SEQUENTIAL. Because the stored value defaults to SEQUENTIAL,
     * the later fallbacks matter only when no preferences object exists.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Converts a millisecond position or duration into the label text used by the seek bar
     * callbacks and the broadcast handler.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset, so it must be non-null before either can
     * act.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area. It is saved in the bundle while the info
     * dialog shows, reapplied after layout in onPrepareDialog, and reset to 0 whenever fresh info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections. Each section's heading, divider and text are hidden when
     * its string is null or empty; the title falls back to the track_has_no_title string.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set when the user picks track info and cleared when
     * the lookup finishes, fails or is cancelled. It is saved as a Parcelable so a recreated
     * screen can resume the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup currently running for pendingTrackItem; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoAsyncTask trackInfoTask;
    /**
     * The progress dialog created for DIALOG_GETTING_TRACK_INFO, kept so that dismissLoadingDialog
     * can close the instance actually on screen.
     */
    private ProgressDialog loadingDialog;
    /**
     * Stream URL for which the last metadata lookup is to be skipped. hasNewHtml compares against
     * it, and it is saved and restored with the bundle. It is volatile, so a write made on any
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Local broadcast manager; the three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it stays null until the
     * first bind completes.
     */
    private AudioService audioService;

    /**
     * Cache service reference from cacheConnection. cacheServiceBound starts as the return value
     * of bindService and is then tracked by the connection callbacks.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Background reconciliation started by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackLoadTask trackLoadTask;

    /**
     * True when a saved playlist exists. In that case onRestart reloads or re-expands the list and
     * onStop saves it back through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the adapter is refreshed; both
     * paths reset it after one use.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, so a closed dialog is not brought back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism; the two dialogs are
     * the info view and the progress shown while fetching it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_INFO_KEY = "GettingTrackInfo";
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu turns the spinner on once it finds the refresh item, and
     * hideRefreshProgress clears the flag.
     */
    private static final String SHOULD_START_PROGRESS_STATUS_KEY = "StartProgressWhenActionReady";
    /**
     * Whether the refresh entry stays in the options menu; it is set when the screen uses a saved,
     * expandable playlist.
     */
    private static final String SHOULD_OFFER_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * List shown by the adapter. It may be replaced by the service's own instance when both
     * describe the same list, or by the list the playlist manager hands over.
     */
    private Playlist playlist;
    /**
     * The refresh menu item, kept only while needRefreshAction holds, so the spinner can be placed
     * in it as an action view.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The seek bar, looked up again by refreshPlaybackUi and set to null in onStop along with
     * titleView, so the next lookup gets the current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private static final String STATUS_TEXT_KEY = "StatusText";
    private TextView titleView;
    /**
     * Last text given to setTrackTitle. It is stored even when the title view is missing, is saved
     * in the bundle, and is compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private ImageButton playButton, pauseButton;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sound-setting request awaiting permission: the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index. -1 means nothing is pending. Both values survive
     * the trip to the system settings screen and the permission dialog.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so quick mode changes replace the visible message instead of queuing
     * several.
     */
    private Toast toast = null;

    /**
     * Tint colors for the controls. Both are replaced by applyThemeColors during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBinding marks a bind that has been requested but not yet released, so onStart does
     * not bind a second time; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Name of the shared cache file that cacheConnection switches the cache service to.
     */
    private static final String CACHE_SERVICE_FILENAME = "audio_cache.dat";

    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Current phase of the time-label blink, flipped on each run of the blinkTimer runnable.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; dialog and info
     * updates go through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once,
     * either in refreshPlaylistAdapter or when the player service connects.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the controls and list, restores dialog and status state from the bundle, then obtains
     * the playlist in one of three ways: a saved list through the playlist manager, a list built
     * directly from resources, or waiting for a manager that is already busy. It ends by applying
     * the volume stream, ads, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio498496_activity_title);
        // The music controls are inflated into a ViewStub. NO_ID makes the inflated root keep the
        // id from its own layout instead of taking the stub's id; if inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons toggles their
        // visibility; the other buttons only need their click routing to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.stop);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) themeId = AppConfig.getThemeId(this);

        // restoring becomes true when the bundle shows the info dialog open or a lookup pending.
        // It then makes the saved playlist load with a maximum age of 0 instead of 86400000 ms,
        // which is 24 hours.
        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            restoring = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_INFO_KEY);
            if (pendingTrackItem != null) restoring = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last title text back on screen before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(SHOULD_START_PROGRESS_STATUS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(SHOULD_OFFER_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Reads the track to start automatically, if any; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // load the saved playlist if there is one; otherwise build it from the track arrays
        // if the playlist manager service is busy, wait for its result instead
        if (! Audio498496_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist means the list comes from the manager and the refresh action is
            // offered; otherwise the list is built right here from the string arrays.
            playlistExpandable = Playlist.isSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo  || restoring) ? 0 : 86400000L);
            }
            else {
                // Builds the list synchronously from four parallel arrays, item i taking file,
                // title, description and type from index i.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio498496/playlist_935097_804629_498496";
                builder.buildState = Playlist.PlaylistBuilder.BuildState.IDLE;

                Resources res = this.getResources();
                String[] trackFiles = res.getStringArray(R.array.Audio498496_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio498496_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio498496_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio498496_track_types);

                builder.items = null;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.IDLE;

                // Items are built only when all four arrays exist and have equal length. Example:
                // 3 files, 3 titles, 2 descriptions and 3 types leave builder.items null, yet the
                // timestamp and FINISHED state are still set. A CANCELLED state breaks out of the
                // labelled block before the timestamp is written.
                buildItems: {
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null) {
                        if (trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {

                            builder.items = new ArrayList<AudioItem>(trackFiles.length);
                            for (int i = 0, n = trackFiles.length; i < n; i++) {
                                if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) break buildItems;

                                String filename = trackFiles[i];
                                // The type string must exactly match an AudioItemType constant
                                // name, or valueOf throws IllegalArgumentException and onCreate
                                // fails.
                                AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                                AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                                itemBuilder.file = filename;
                                itemBuilder.title = trackTitles[i];
                                itemBuilder.description = trackDescriptions[i];
                                itemBuilder.type = trackType;
                                AudioItem item = itemBuilder.build();
                                builder.items.add(item);
                            }
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.buildState = Playlist.PlaylistBuilder.BuildState.FINISHED;
                }

                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // Modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choices.
                builder.shuffleMode = resolveShuffleMode();

                builder.repeatMode = resolveRepeatMode();

                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter, or swaps in the new list if one exists, and restores the
                // saved scroll position.
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, and its result will arrive through
            // PlaylistManagerReceiver. With no bundle the flags are recomputed here; with a bundle
            // they were restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio498496_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so showRefreshProgress only sets
                // startProgressWhenReady, and onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation seen at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks for the accent color of the toolbar theme; onToolbarSwatchReady later calls this
        // again with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Return path from the system write-settings screen opened by requestSettingsPermission. If
     * the app can now write settings and a request is pending, the storage-permission step runs
     * next; otherwise the pending request is dropped. Other request codes go straight to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons. Play, pause and stop are start-service intents
     * aimed at the service's own class and built from the action strings the service supplies;
     * they do nothing until the service is connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before playing, and playback starts at
                    // the list's current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.cydevia.laguseventeen.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
                    service.putExtra("com.cydevia.laguseventeen.extra.PLAYER_TYPE", 0);
                    startService(service);
                    Analytics.track("Audio", "Play", "Audio498496");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev) {
                // If the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // starting playback. With no list at all, an error toast is shown.
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as prev: the service advances when it holds this list; otherwise the
                // local list advances with reason MANUAL and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the resolved (stored) mode; any mode
                // other than SEQUENTIAL switches to SEQUENTIAL.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to
                // OFF. Each step persists the new mode and shows its toast.
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu items carry the track index as item id and the action as group id, as set up in
     * onTrackContextMenuCreated. An id of -1 or an unknown group goes to the base class. A handled
     * group returns true even when its feature flag or a null check made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set ringtone, notification or alarm sound. With write-settings
                // access granted they go straight to the storage-permission step; otherwise the
                // explanation dialog that leads to the system settings screen is shown first.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) setSoundWithPermission(1, index);
                        else requestSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) setSoundWithPermission(2, index);
                        else requestSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) setSoundWithPermission(3, index);
                        else requestSettingsPermission(3, index);
                    }
                    break;

                // Shares the track's text through ACTION_SEND. If buildTrackText yields an empty
                // string, the share title from AppConfig is used instead. Missing items or
                // playlists produce a toast and no share.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildTrackText(audioItem);
                                if (text.length() == 0) text = getString(R.string.listening_to, AppConfig.getShareTitle(this, themeId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Remembers the item and shows the progress dialog; onPrepareDialog then starts
                // the matching lookup task.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download-then-play for cacheable, non-live items. The play request is wrapped in
                // a PendingIntent that fires when the download finishes. It carries the index,
                // playlist id, manager prefix, optional title and a second PendingIntent that asks
                // the manager to load the saved playlist JSON, so the service can rebuild the list
                // later.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLive()) {
                            // Each PendingIntent gets its own code from RequestCodes.nextCode,
                            // because PendingIntents with the same code and an equal intent would
                            // be treated as the same one and share extras.
                            int requestCode = RequestCodes.nextCode();
                            final Playlist list = playlist;
                            final String title = selectedItem.title;

                            Intent service = new Intent(Audio498496.INTENT_PLAY_AUDIO, null, this, AudioService.class);
                            service.putExtra("com.cydevia.laguseventeen.extra.TRACK_INDEX", index);
                            service.putExtra("com.cydevia.laguseventeen.extra.PLAYER_TYPE", 0);

                            if (list != null) {
                                service.putExtra("com.cydevia.laguseventeen.extra.PLAYLIST_ID", list.playlistId);
                            }
                            service.putExtra(
                                    "com.cydevia.laguseventeen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio498496_PlaylistManager.getPackagePrefix());

                            if (title != null && ! title.isEmpty()) {
                                service.putExtra("com.cydevia.laguseventeen.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio498496_PlaylistManager.createLoadIntent(this, "Audio498496_playlist.json");
                            service.putExtra(
                                    "com.cydevia.laguseventeen.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.nextCode(),
                                            loadIntent,
                                            0));

                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with the source URI, autoplay true and
                            // the PendingIntent as extras.
                            PendingIntent onDownloadFinished = PendingIntent.getService(this, requestCode, service, 0);
                            if (onDownloadFinished != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.file, false, true, onDownloadFinished);
                                }
                                else {
                                    intent = new Intent(Audio498496.INTENT_DOWNLOAD_AUDIO, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(Audio498496.INTENT_KEY_FROM_URI, selectedItem.file);
                                    intent.putExtra("com.cydevia.laguseventeen.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cydevia.laguseventeen.extra.AUTOPLAY_INTENT", onDownloadFinished);
                                    startService(intent);
                                }
                                Analytics.track("Audio", "Play", "Audio498496");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, for cacheable, non-live items only.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selectedItem.file);
                            }
                            else {
                                intent = new Intent(Audio498496.INTENT_DOWNLOAD_AUDIO, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(Audio498496.INTENT_KEY_FROM_URI, selectedItem.file);
                                intent.putExtra("com.cydevia.laguseventeen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancels only a download that is QUEUED or DOWNLOADING, and only while the cache
                // service is bound, since its cache map is read to check the state. The cancel
                // intent carries the URI, a timestamp and the cache file name.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String url = selectedItem.file;
                            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = cacheService.cacheMap.getState(url);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.cydevia.laguseventeen.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra(Audio498496.INTENT_KEY_FROM_URI, url);
                                    cancelIntent.putExtra("com.cydevia.laguseventeen.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.cydevia.laguseventeen.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(index);
                    Analytics.track("Audio", "Play", "Audio498496");
                    break;

                // Pause applies only when the service holds this same playlist and the index is
                // playable; autostart is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexPlayable(index)) {
                            audioService.playIndex = 0;
                            audioService.setAutoStart(false);
                            Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                // Stop has the same guard as pause: the service must hold this playlist and the
                // index must be playable.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexPlayable(index)) {
                            audioService.playIndex = 0;
                            audioService.setAutoStart(false);
                            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(service);
                        }
                    }
                    break;

                // When the service holds this list and the index is playable, playback is rewound
                // to 0 and the cached size is set to 0. Otherwise only the size is zeroed, and
                // only if the cache service is bound. Rows are redrawn only when one of these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isDeleted = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexPlayable(index)) {
                            audioService.playIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUrl(index), 0);
                            }
                            isDeleted = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUrl(index), 0);
                            isDeleted = true;
                        }

                        if (isDeleted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, either through the bound cache service or by starting
                // it with the DELETE action.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(selectedItem.file);
                            }
                            else {
                                intent = new Intent(INTENT_DELETE_FILE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(Audio498496.INTENT_KEY_FROM_URI, selectedItem.file);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else return super.onContextItemSelected(item);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it. Closing it by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // The progress dialog is stored in loadingDialog. Cancelling it stops the lookup
                // and removes the managed dialog, so the next showDialog creates a fresh one. If
                // no task is running, cancel does none of this.
                ProgressDialog progressDialog = new ProgressDialog(this);
                loadingDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default: return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry is pinned to the action bar with its own icon, or removed when sharing is
     * off. The refresh entry is kept only when needRefreshAction holds; a spinner requested
     * earlier is attached now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Attaches ads to the content layout again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info lookup and drops the service reference; unbinding has already been
     * done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The entries handled here return true; others go to the base class. Shuffle entries change
     * the mode but leave result false, so the base class also receives them. The repeat entries
     * act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
            result = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();
            Analytics.track("Audio", "Refresh", "Audio498496");
            result = true;
        }
        else if (id == R.id.share) {
            // Prefers the service's loaded track: its title, unless it is empty or the no_track
            // text, followed by a space and the file when the item is shareable. Without a loaded
            // service track, the playlist's current item goes through buildTrackText. An empty
            // result falls back to the app share title.
            String message = "";
            if (audioService != null && audioService.isLoaded()) {
                String currentTitle = audioService.getTrackTitle();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.file;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1) {
                AudioItem currentItem = playlist.currentItem();
                message = buildTrackText(currentItem);
            }

            if (message.length() == 0) message = getString(R.string.listening_to, AppConfig.getShareTitle(this, themeId));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

            startActivity(intent);
            result = true;
        }
        return (result) ? result : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position, playback state and current track on every pause, so
     * restoreListScroll can reposition after the adapter is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Starts the info lookup for DIALOG_GETTING_TRACK_INFO and fills the info view for
     * DIALOG_TRACK_INFO. Failures and the missing-item case post a runnable to the handler, so
     * they run after this callback has returned rather than inside it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // Live streams run a StreamInfoTask, unless the URL equals lastBadHtml, in
                    // which case empty metadata is shown at once.
                    if (item.type.isLive()) {
                        if (hasNewHtml(item.file)) {
                            pendingTrackItem = item;

                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(item.file);
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        AudioMetadataListener listener = new AudioMetadataListener(this, item);

                        // Asset tracks are opened as an AssetFileDescriptor for
                        // AssetTrackInfoTask; other tracks pass their file string to
                        // FileTrackInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String assetPath = null;
                                String file = item.file;
                                // Example: folder "audio" and file "a.mp3" open "audio/a.mp3". An
                                // empty folder opens the file name alone. While a restored screen
                                // still waits for its list, the folder is the screen's own, as
                                // its playlist builder names it.
                                String folder = (playlist != null) ? playlist.folder : getClass().getSimpleName();
                                if (folder != null && ! "".equals(folder)) assetPath = folder + "/" + file;
                                else assetPath = file;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // AudioFallbackRunnable is posted with the item.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new AudioFallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.file);
                        }
                    }
                }
                else {
                    // No pending item: a posted AudioTrackErrorRunnable handles the error.
                    if (handler != null) {
                        handler.post(new AudioTrackErrorRunnable(this));
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO: {
                // Runs only while the dialog is meant to show and its view exists. Each section
                // below is shown with its text or fully hidden when the text is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // setup artist, album, year, shoutcast and description
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so it takes effect
                            // after the view has been laid out; scrolling before layout would have
                            // no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry matching the resolved shuffle and repeat modes each time the menu
     * opens, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their entries; OFF and any other mode leave the
                // default repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu groups passed to requestPermissions in
     * setSoundWithPermission, so a grant maps straight to ringtone, notification or alarm for
     * permissionTrackIndex. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For a saved-list screen, the ads are refreshed and the manager's status decides the next
     * step: EXPANDED expands again, and SAVED reloads with a maximum age of 86400000 ms (24
     * hours). Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio498496_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog shows.
     * Otherwise the key is absent and the restore in onCreate falls back to 0. All other info
     * fields and flags are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(SHOULD_START_PROGRESS_STATUS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(SHOULD_OFFER_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player service once, guarded by serviceBinding, and the cache service while not
     * bound, then registers the three local receivers if they are absent. Binding is asynchronous,
     * so the refreshPlaybackUi at the end uses whatever audioService holds now (the idle state
     * when null), and playerConnection refreshes again on connect.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cydevia.laguseventeen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydevia.laguseventeen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            Intent intent = new Intent("com.cydevia.laguseventeen.AudioCache.action.START", null, this, AudioCacheService.class);
            // The return value of bindService becomes the bound flag, so a failed bind is retried
            // on the next start.
            cacheServiceBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguseventeen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cydevia.laguseventeen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cydevia.laguseventeen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cydevia.laguseventeen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cydevia.laguseventeen.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguseventeen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cydevia.laguseventeen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter intentFilter = new IntentFilter("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * A saved-list screen writes its list back unless the manager is already saving or expanding.
     * Then the sync task is cancelled, both services are unbound and the receivers removed. The
     * views cached by setTrackTitle and refreshPlaybackUi are dropped, and hideRefreshProgress
     * clears the spinner and startProgressWhenReady.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio498496_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToCache();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A color of -1 leaves the controls background unchanged; otherwise the controls bar takes the
     * toolbar color. contentColor goes to applyThemeColors, where -1 again means the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * All the views looked up in onCreate come from the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // called before onPause() -- if home button was pressed
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. Whether the service should receive the new list
         * is decided before the playlist field is replaced, because the comparison is with the old
         * list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // && binds tighter than ||. The service is updated only if it exists and either
                // holds no playlist or holds one that isSameAs the old list; a service playing
                // another list is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The manager's list takes the resolved modes, so stored preferences override
                // whatever modes the saved JSON held.
                Playlist newPlaylist = Audio498496_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Handing the list to the service first keeps its current track selected in
                    // the new list; the adapter, icons and saved cache follow.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    savePlaylistToCache();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    // Refreshes row cache states against the new list, then the playback views;
                    // the time label blinks when the service is paused on this list.
                    startCacheSync();

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinkTimer();
                    }
                }
            }
            else if ("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, without saving again. The spinner is hidden
                // even when the manager returned no list.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio498496_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    startCacheSync();
                }
                hideRefreshProgress();
            }
            else if ("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistManagerStatus name or valueOf throws. Only
                // ERROR_EXPANDING hides the spinner.
                String statusName = intent.getStringExtra("com.cydevia.laguseventeen.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the rows with the cache while the cache service is bound: when it connects, and when
     * the playlist manager has handed over the list.
     */
    private void startCacheSync() {
        // Needs both the bound flag and the service reference, so calls made before the connection
        // completes do nothing; cacheConnection calls this again once connected.
        if (cacheServiceBound && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles each row's cache entry with the files on storage and with the player on a
     * background thread. doInBackground returns whether anything changed, so onPostExecute redraws
     * only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio498496 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }

            // Read-only external storage counts as mounted here; the file checks below only need
            // to read.
            boolean storageMounted = false;
            String currentState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(currentState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(currentState)) {
                storageMounted = true;
            }
            boolean downloadsAllowed = DownloadPolicy.isAllowed();

            // With the player connected, the current track is known, so the loop also resumes
            // queued downloads and sets play states.
            if (activity.audioService != null) {
                // called while service is connected: check highlighting and queued downloads
                boolean isPlaylistMatching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds a different list, AudioItem.placeholder() is used as the
                // current item, so no row of this list is treated as playing.
                AudioItem currentItem = (isPlaylistMatching) ? activity.audioService.getCurrentItem() : AudioItem.placeholder();
                int i, n;
                for (i = 0, n = activity.playlist.size(); (i < n) && ! isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.file;
                        // Files are compared after AudioItem.normalizeKey and ignoring case, so
                        // two spellings of the same key match.
                        boolean isCurrentTrackMatching = currentItem != null && item.file != null && currentItem.file != null
                                && AudioItem.normalizeKey(item.file).equalsIgnoreCase(AudioItem.normalizeKey(currentItem.file));
                        if (activity.cacheService.isReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned entry whose file is gone, or whose storage is not mounted,
                            // loses its flag. A DOWNLOADED entry with its file present gains the
                            // flag; otherwise it is reset to NONE. The DOWNLOADED case always
                            // counts as a change.
                            if (cacheItem.pinned) {
                                boolean isFileAvailable = storageMounted && (activity.cacheService != null
                                        && cacheItem.filename != null && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(url)).exists());

                                if (! isFileAvailable) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isPresentAndComplete = storageMounted && (activity.cacheService != null
                                        && cacheItem.filename != null && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(url)).exists());
                                if (isPresentAndComplete) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // resume queued downloads
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are re-enqueued only when DownloadPolicy allows it
                            // and the item is cacheable and not live.
                            if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && ! item.type.isLive()) {
                                    activity.cacheService.enqueueDownload(item.file);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this list is set to STOPPED.
                                if (! isPlaylistMatching || ! isCurrentTrackMatching) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's row mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped player leaves the row unchanged
                        // here.
                        if (isPlaylistMatching) {
                            if (isCurrentTrackMatching) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                // runs while no audio service is connected
                for (int i = 0, n = activity.playlist.size(); (i < n) && ! isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.file;
                        if (activity.cacheService.isReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean isFileAvailable = storageMounted && (activity.cacheService != null
                                        && cacheItem.filename != null && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(url)).exists());

                                if (! isFileAvailable) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isPresentAndComplete = storageMounted && (activity.cacheService != null
                                        && cacheItem.filename != null && cacheItem.filename.length() > 0
                                        && new File(activity.cacheService.getFilePath(url)).exists());
                                if (isPresentAndComplete) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task never redraws, even if it found changes.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone result actions are accepted and leave the screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.laguseventeen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cydevia.laguseventeen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this screen's playlist, so a different list playing does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingPlaylist()) return;

            if ("com.cydevia.laguseventeen.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cydevia.laguseventeen.extra.STATE");
                intent.getIntExtra("com.cydevia.laguseventeen.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on anything else.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the service's title and the pause button, stops the blink
                    // and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing runs the full refresh, which also restarts the once-a-second
                    // progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Paused swaps the buttons back and starts the time label blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinkTimer();
                        break;

                    // Stopped resets the progress and clears the title to an empty string, unless
                    // the title already shows no_track.
                    case Stopped:
                        resetSeekBarUi();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, whose indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cydevia.laguseventeen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit as the seek bar maximum set
                    // from the duration.
                    int position = intent.getIntExtra("com.cydevia.laguseventeen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if ("com.cydevia.laguseventeen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cydevia.laguseventeen.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text arriving while the player is
                // stopped blanks the title, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.cydevia.laguseventeen.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.cydevia.laguseventeen.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.cydevia.laguseventeen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; serviceBound is set here,
            // serviceBinding was set when the bind was requested.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service already paused on this list makes the time label blink at once.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinkTimer();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list without autostart. A
                // service holding the same list keeps its own instance, and this screen and its
                // adapter switch to it, so both share selection and state. A service playing
                // another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play track, or else the first-track request, is played once and
                // then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the cache service through serviceRef.
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // switch the cache service over to the shared cache file
            if (CACHE_SERVICE_FILENAME.length() > 0) {
                // If the service is on another cache file: with no current file name it switches
                // directly; otherwise the current file is saved and unloaded first. A service
                // without a cache map switches unconditionally.
                if (cacheService.cacheMap != null) {
                    if (! CACHE_SERVICE_FILENAME.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache(CACHE_SERVICE_FILENAME, true);
                        }
                        else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.unloadCache(cacheService.currentFilename);
                            cacheService.switchCache(CACHE_SERVICE_FILENAME, false);
                        }
                    }
                }
                else {
                    cacheService.switchCache(CACHE_SERVICE_FILENAME, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio498496_cache.dat";
            // This screen's own cache file is merged into the shared file and deleted by
            // AudioCacheLoader, but only when it exists and is not already the file in use.
            if (activityCacheFilename.length() > 0 && ! AudioCacheService.isNotFound(cacheService, activityCacheFilename)
                    && ! activityCacheFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.cydevia.laguseventeen.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.cydevia.laguseventeen.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Now that the cache service is usable, row states are reconciled with it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and trackLoadTask are cleared; cacheService keeps its last
            // reference.
            cacheServiceBound = false;
            trackLoadTask = null;
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON, if it is at most maxAgeMillis old.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String action = "com.cydevia.laguseventeen.Audio498496.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio498496_PlaylistManager.class);
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.FILENAME", "Audio498496_playlist.json");
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers; NOT_LOADED leads to
        // expandPlaylist.
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager service. An empty
     * playlist with the key, resolved modes and owner class is placed in the manager first, then
     * the ids of the four arrays and the JSON file name are sent with SAVE_AFTER_EXPANDING. The
     * spinner shows until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        String action = "com.cydevia.laguseventeen.Audio498496.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Audio498496_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio498496/playlist_935097_804629_498496";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio498496_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498496_track_files);
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498496_track_titles);
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498496_track_descriptions);
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498496_track_types);
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.FILENAME", "Audio498496_playlist.json");
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * scroll position. A pending auto-play or first-track request is consumed here only when both
     * the list and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the saved list position after setting the adapter
        restoreListScroll();

        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback starts only if the service is active, or is paused on a different list.
            // Example: a service paused on this same list does not start; autoPlayTrack is still
            // reset to -1, so the request is dropped.
            if (audioService.isActive() || (audioService.isPaused() && ! samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstTrack = false;
        }
        else if (playFirstTrack) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && ! samePlaylist)) {
                playTrack(0);
            }
            playFirstTrack = false;
        }
    }

    // hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The callers assign the new list to the playlist field before calling, so current and
        // newPlaylist are normally the same object here. The field comparison then checks whether
        // the service's list differs from it. If it differs and the two are not the same list, the
        // method returns without handing anything to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    // A null current list counts as changed.
                    if (current instanceof Playlist) {
                        if (! ObjectUtils.equal(servicePlaylist.playlistKey, current.playlistKey)
                                || ! ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || ! ObjectUtils.equal(servicePlaylist.creationMode, current.creationMode)
                                || ! ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || ! ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || ! ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || ! ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || ! ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || ! ObjectUtils.equal(servicePlaylist.items, current.items)
                                || ! ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }
                if (! unchanged) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the new list is searched for an item equal to it,
                    // then for an item whose file matches ignoring case. Example: current file
                    // "a.mp3", no equal item, but item 2 has "A.MP3", so index becomes 2. No match
                    // leaves -1, and the selection is not changed.
                    int index = servicePlaylist.currentIndex();
                    findIndex: {
                        if (index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findExact: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findExact;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String file = currentItem.file;
                                    if (newPlaylist.items != null && file != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (file.equalsIgnoreCase(newPlaylist.items.get(index).file)) {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    }
                                    else {
                                        index = -1;
                                    }
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries the player's state, so rows can show it without waiting for
                // a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. The
     * playlist's state name and current index are stored only when a list exists. commit writes
     * synchronously, so the values are on disk before pause completes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(Audio498496.INTENT_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        ed.putString(Audio498496.INTENT_KEY_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(Audio498496.INTENT_KEY_CURRENT_TRACK, playlist.currentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to the top when nothing has been stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(Audio498496.INTENT_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whether playing, paused or
     * stopped; most UI updates use this to ignore a different list.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stops the blink and forces the label visible, so a blink stopped in its hidden phase does
     * not leave the time invisible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the time label between visible and invisible, following blinkVisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = ! blinkVisible;
                    }
                }
            });

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available; otherwise true unless the phone type is
     * NONE. Ringtone options depend on it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) Audio498496.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Negative indexes are ignored; any other tap plays the row and records a play event.
     */
    @Override
    public void onTrackClicked(int index) {
        if (index < 0) return;

        playTrack(index);

        Analytics.track("Audio", "Play", "Audio498496");
    }

    /**
     * Builds the long-press menu: the item id is the track index and the group id is the action
     * number that onContextItemSelected switches on. The ringtone entry also needs telephony, and
     * the info entry needs a real item at the index.
     */
    @Override
    public void onTrackContextMenuCreated(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Unlike the sync task, only fully writable storage counts, since setting a sound needs write
     * access.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a spinner into the refresh item when it exists. Otherwise it records the request in
     * startProgressWhenReady, so onCreateOptionsMenu shows it once the item is created.
     */
    private void showRefreshProgress() {
        boolean shouldToggleProgressOn = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            shouldToggleProgressOn = false;
        }
        startProgressWhenReady = shouldToggleProgressOn;
    }

    /**
     * Removes the spinner and cancels any deferred request, so a later menu creation does not show
     * it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service when it holds this list, or
     * shows the idle state. A position or duration of -1 shows 0:00.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                String timeString;

                if (audioService.isLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view, no status text or
                    // the no_track text, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        // Removing pending callbacks before posting keeps a single progress loop,
                        // even when this runs for several broadcasts in a row.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while the service holds this
                                // list; the label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(formatTime(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar at 0, play button, 0:00 times, no_track title, no
                // blink, and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets progress and the current time only, leaving the duration label and title as they
     * were.
     */
    private void resetSeekBarUi() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The list is handed to the manager's static slot before the SAVE intent is sent, so the save
     * writes this screen's current list to the JSON file.
     */
    private void savePlaylistToCache() {
        // setup our cache saver
        String action = "com.cydevia.laguseventeen.Audio498496.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio498496_PlaylistManager.class);
        intent.putExtra("com.cydevia.laguseventeen.PlaylistManager.extra.FILENAME", "Audio498496_playlist.json");
        Audio498496_PlaylistManager.setLoadedPlaylist(playlist);

        // start the saving service
        startService(intent);
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * First step for setting a sound without write-settings access. It records the pending request
     * and asks for confirmation; OK opens the system screen for this package, and the result
     * returns to onActivityResult. Cancel or dismissal clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cydevia.laguseventeen"));
                                Audio498496.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. With the permission already granted, the sound is
     * set at once and the pending request cleared. Otherwise the permission is requested with the
     * group number (1 to 3) as request code, after an explanation dialog when the system says one
     * should be shown. Example: group 2 ends in setSoundFromItem with TYPE_NOTIFICATION.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why the permission is needed before asking for it
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio498496.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // already have permission
            switch (requestCode) {
                case 1: setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is reported and the
     * service holds this list, so another list playing shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs once a second while the service plays and stops rescheduling itself once it is paused
     * or stopped; refreshPlaybackUi restarts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time label on first use and keeps it in the field for later calls.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio498496.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio498496.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved and compared even when
     * the title view is missing.
     */
    private void setTrackTitle(String title){
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null){
            titleView.setText(title);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL uses the shuffle
     * icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, and both use the
     * active tint; OFF uses the plain icon with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch(repeatMode){
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The running flag keeps a second call from posting a second blink loop; stopTimeBlink stops
     * it through blinkTimer.stop.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            if (! blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Picks the active color (the given color, or the toolbar theme's accent for -1) and an
     * inactive color contrasted against it by the theme. If no toolbar theme resolves, the
     * inactive color equals the active one. Transport buttons, title and times get the active
     * color; the shuffle and repeat indicators get the inactive one until the icon updates tint
     * them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeFor(this, themeResId));
            }
        }
        else activeColor = color;

        inactiveColor = activeColor;
        int themeResId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttributes.getContrastColor(ThemeAttributes.getThemeFor(this, themeResId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Selects the track locally, then plays it only if the adapter has an item at that index and
     * the service is connected. The service receives the list with autostart off and a play intent
     * carrying the index. The title view is dropped so the next lookup finds it again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        boolean isAudioItemAvailable = false;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        isAudioItemAvailable = audioItem != null;
        if (isAudioItemAvailable) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playIndex = 0;
                audioService.setAutoStart(false);
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.cydevia.laguseventeen.extra.TRACK_INDEX", index);
                startService(service);

                titleView = null;

                // If the service is not bound yet, it is bound with the same intent.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Needs mounted, writable storage, a playlist and a valid index. Live streams are refused, and
     * a ringtone is refused on devices without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cydevia.laguseventeen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cydevia.laguseventeen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cydevia.laguseventeen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other; every caller
     * here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether to run a stream lookup.
     */
    private boolean hasNewHtml(final String url) {
        boolean hasNewHtml = false;
        if (url != null && ! url.equals(lastBadHtml)) {
            hasNewHtml = true;
        }
        return hasNewHtml;
    }

    /**
     * Builds and shows a confirm dialog: the same click listener receives OK and Cancel and tells
     * them apart by the which argument, and the cancel listener covers dismissal with back or
     * outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast's text is replaced and shown.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, stores it with commit
     * and shows the message. The options menu passes null, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.applyRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and reshuffles it. The service's list takes a copy of the
     * local shuffled order when the sizes agree or the service list is empty, so both play the
     * same order. Example: 10 shuffled local items and 10 service items are copied; with 12
     * service items the service list reshuffles itself.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matches = false;
                if (playlist != null && playlist.shuffledItems != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
                        matches = true;
                    }
                }
                if (! matches) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the share text. Example: title T, artist A, year Y gives "T (A, Y)"; a shareable item
     * then adds a space and its file. An item without a title uses just its file. The result is
     * always wrapped in the listening_to string, even when the inner text is empty.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";

        // if item is available, get the item's title, then append details "(artist, album, year)" when available
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtistPresent = artist != null && artist.length() > 0;
                boolean isAlbumPresent = album != null && album.length() > 0;
                boolean isYearPresent = year != null && year.length() > 0;

                if (isArtistPresent || isAlbumPresent || isYearPresent) {
                    String details = title + " (";
                    if (isArtistPresent) {
                        details += artist;
                        if (isAlbumPresent) {
                            details += ", " + album;
                        }
                        if (isYearPresent) {
                            details += ", " + year;
                        }
                    }
                    else if (isAlbumPresent) {
                        details += album;
                        if (isYearPresent) {
                            details += ", " + year;
                        }
                    }
                    else if (isYearPresent){
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isShareable()) {
                    trackText = ((title.length() > 0) ? title + " " : title) + item.file;
                }
                else {
                    trackText = title;
                }
            }
            else {
                String file = item.file;
                if (file != null && file.length() > 0) {
                    trackText = item.file;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler, so all dialog
     * and field updates run on the main thread. The trackInfo fields must be set before
     * showDialog, because onPrepareDialog fills the new view from them.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    dismissLoadingDialog();

                    // Real metadata adds the stream name two lines below the title, plus a block
                    // of status, current and unique listeners, peak, maximum and bitrate.
                    // StreamMetadata.empty() or null gives the plain title and no block. Artist,
                    // album and year are always cleared, and the description comes from the item.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String LINE_SEPARATOR = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getStreamName().length() > 0)
                                ? item.title + LINE_SEPARATOR + LINE_SEPARATOR + metadata.getStreamName()
                                : item.title;

                        StringBuilder shoutcastString = new StringBuilder();
                        shoutcastString.append(getString(metadata.onlineFlag != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        shoutcastString.append(LINE_SEPARATOR);
                        shoutcastString.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        shoutcastString.append(LINE_SEPARATOR);
                        shoutcastString.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcastString.append(LINE_SEPARATOR);
                        shoutcastString.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcastString.append(LINE_SEPARATOR);
                        shoutcastString.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcastString.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    updateTrackInfo();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.file);
                }
            });
        }
    }

    /**
     * Closes the progress dialog on the screen, after the caller has removed the managed one;
     * safe when it is gone.
     */
    void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Ends the running lookup only; the trackInfo fields and showingTrackInfo stay for the info
     * dialog.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog so that the showDialog(DIALOG_TRACK_INFO) that follows builds it
     * afresh and onPrepareDialog fills it from the fields; a host may prepare a reused dialog only
     * once.
     */
    void updateTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Name of the preferences file holding the repeat and shuffle modes.
     */
    private static final String PREFS_KEY = "com.cydevia.laguseventeen.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences written by saveListState; only the list index is read
     * back, by restoreListScroll.
     */
    private static final String INTENT_KEY_LIST_INDEX = "listIndex";
    private static final String INTENT_KEY_CURRENT_TRACK = "currentTrack";
    private static final String INTENT_KEY_PLAYER_STATE = "playerState";
    /**
     * Extra naming the track's source URI for the cache and download intents.
     */
    private static final String INTENT_KEY_FROM_URI = "com.cydevia.laguseventeen.extra.FROM_URI";

    /**
     * Actions sent to AudioCacheService for download and delete, and to AudioService for play
     * after a download.
     */
    private static final String INTENT_DOWNLOAD_AUDIO = "com.cydevia.laguseventeen.AudioCache.action.DOWNLOAD";
    private static final String INTENT_DELETE_FILE = "com.cydevia.laguseventeen.AudioCache.action.DELETE";
    private static final String INTENT_PLAY_AUDIO = "com.cydevia.laguseventeen.audio.action.PLAY";
}
