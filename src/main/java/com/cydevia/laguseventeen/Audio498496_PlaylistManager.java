package com.cydevia.laguseventeen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.cydevia.laguseventeen.PlaylistManagerStatus.*;

/**
 * Audio498496_PlaylistManager
 *   This class represents the starter for the service that handles loading, expanding and saving of playlists.
 */
public class Audio498496_PlaylistManager extends IntentService {

    //.........................................................................................................
    //... Package/class constants

    // The most recently loaded Playlist object is saved here (and also broadcast), there currently supports only one loaded playlist at a time
    private static Playlist loadedPlaylist;


    //.........................................................................................................
    //... Constants

    // The PlaylistManager status keeps track of the manager's state, it is saved in a preference for reference by other components
    private static final String PLAYLIST_MANAGER_PREFS = "com.cydevia.laguseventeen.Audio498496.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    // This is my default max age for deciding whether a Playlist File is still in date
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;   // One day


    //.........................................................................................................
    //... Static constants

    private static final String PACKAGE_PREFIX = "com.cydevia.laguseventeen.Audio498496.PlaylistManager.";

    // Constants for communicating between the Activity and PlaylistManager
    private static final String EXTRA_PREFIX = "com.cydevia.laguseventeen.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Constants for sending Broadcast messages
    private static final String BROADCAST_PREFIX = "com.cydevia.laguseventeen.Audio498496.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Start this service with this action to cancel the current action
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Constants for external resources for expanding a playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    //.........................................................................................................
    // Instance variables

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // If I detect a cancel action, I set this flag in order to abort the current action
    private volatile boolean cancelRequested;

    // Once I start laoding or expanding, I'll need the following for possible later cancellation
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // While the manager is running, its current status is kept in this instance variable
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;



    //---------------------------------------------------------------------------------------------------------
    // Constructor

    public Audio498496_PlaylistManager() {
        super("Audio498496_PlaylistManager");
    }


    //---------------------------------------------------------------------------------------------------------
    // Getters/setters

        public static String getPackagePrefix() {
            return PACKAGE_PREFIX;
        }

        // During internal operation, the state of the manager is kept in an enum variable, which is also stored in a preference
        private void setStatus(PlaylistManagerStatus status) {
            // The field is set before the preference, and broadcastError reads this field. Callers
            // must therefore set the status before broadcasting an error.
            this.status = status;
            saveStatusPref(STATUS_PREF, status);
        }
        // Other components need to determine the state of the manager, this routine reads it from the preference
        static PlaylistManagerStatus readStatus(ContextWrapper context) {
            PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
            // If no status has been stored yet, the result is UNKNOWN.
            if ( prefs != null && prefs.contains(STATUS_PREF) )
                status = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistManagerStatus.UNKNOWN.name()));
            return status;
        }

        // Other components can ask this manager class if it is still expanding a playlist
        static boolean isExpanding(ContextWrapper context) {
            // These checks read the persisted status, so they can report the state last written by
            // a service instance that is no longer running.
            return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
        }
        // Other components can ask this manager class if it is still loading or expanding a playlist
        static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistManagerStatus status = readStatus(context);
            return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
        }
        // Other components can ask this manager class if it is still saving or expanding a playlist
        static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistManagerStatus status = readStatus(context);
            return (status == SAVING || status == EXPANDING);
        }

        // This is a getter for the Playlist that has been loaded/expanded by the PlaylistManager
        static Playlist getLoadedPlaylist() {
            return loadedPlaylist;
        }

        /**
         * Other components can replace the shared playlist that SAVE and EXPAND act on.
         */
        static void setLoadedPlaylist(Playlist loadedPlaylist) {
            Audio498496_PlaylistManager.loadedPlaylist = loadedPlaylist; }


    //---------------------------------------------------------------------------------------------------------
    // Actions

        // Start this service to load the specified playlist file
    // A playlist file older than the given max age is treated as stale and not loaded (a max age of 0 disables the check)
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

        /**
         * The max age is set to 0, so playlists loaded through this intent are never treated as
         * stale. An intent without this extra uses the one-day default.
         */
        static Intent createLoadIntent(Context context, String playlistFileName) {
            Intent intent = new Intent(ACTION_LOAD, null, context, Audio498496_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return intent;
        }

        // Start this service to request the loaded Playlist be saved into the given file name
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

        // Start this service to build a Playlist (that was loaded) according to the given R.resource values (IDs)
        private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";


        //---------------------------------------------------------------------------------------------------------
        // Background thread tasks

                private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
                    Playlist playlist = null;
                    loader = new Playlist.PlaylistLoader();
                    if (loader != null) {
                        try {
                            // The time is taken before loading starts, so the time spent loading
                            // does not count toward the file's age.
                            long now = System.currentTimeMillis();
                            loader.load(this, playlistFileName);
                            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
                                long age = now - loader.loadedAtMillis;
                                // A max age of 0 or less skips the check. Otherwise the file is
                                // stale if it is older than the max age or dated in the future.
                                // For example, with a max age of 86400000 (one day) and
                                // loadedAtMillis 90000000 ms before now, the age of 90000000
                                // exceeds the max and the status becomes STALE.
                                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                                    setStatus(PlaylistManagerStatus.STALE);
                                }
                                else {
                                    playlist = new Playlist(loader, this);
                                    setStatus(PlaylistManagerStatus.FRESH);
                                    AudioService.onPlaylistLoaded(playlist);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            setStatus(PlaylistManagerStatus.NOT_FOUND);
                        } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(PlaylistManagerStatus.ERROR_LOADING);
                        }
                    }
                    return playlist;
                }

                /**
                 * A null playlist or a null or empty file name skips saving and reports
                 * ERROR_SAVING with an error broadcast.
                 */
                private void savePlaylist(Playlist playlist, String playlistFileName) {
                    if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
                        setStatus(SAVING);
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader != null) {
                            try {
                                loader.save(this, playlistFileName);
                                setStatus(SAVED);
                                broadcastPlaylistSaved(playlistFileName);
                                // Returning here keeps a successful save from falling through to
                                // the error status below.
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                             }
                        }
                    }
                    setStatus(ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }


    //---------------------------------------------------------------------------------------------------------
    // Android service support methods


        @Override
        public void onCreate() {
            super.onCreate();
            // Broadcasts go through LocalBroadcastManager, so only receivers registered in this
            // app's process get them.
            broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

        /**
         * The loader field also holds the saver created in savePlaylist. During SAVING it is
         * therefore left alone, and only a load still in LOADING or PARSING is cancelled.
         */
        @Override
        public void onDestroy() {
            // If the service has been destroyed, I need to stop any load or expansion that is in progress
            if (status != SAVING && loader != null
                    && (loader.state == Playlist.PlaylistLoader.State.LOADING || loader.state == Playlist.PlaylistLoader.State.PARSING))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null
                    && (expander.state == Playlist.PlaylistBuilder.State.BUILDING || expander.state == Playlist.PlaylistBuilder.State.FINISHING))
                expander.cancel();
            super.onDestroy();
        }

        /**
         * Invoked asynchronously when an intent is delivered to this service; executes on a worker thread.
         * @param intent
         */
        @Override
        protected void onHandleIntent(Intent intent) {

            if (intent != null) {

                // Dispatch on the requested action
                final String action = intent.getAction();

                if (ACTION_LOAD.equals(action)) {

                    // Start loading the playlist
                    setStatus(LOADING);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // If the extra is absent, the one-day default applies.
                    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                    // A null or empty file name is not loaded and ends in ERROR_LOADING.
                    if ( playlistFileName != null && !"".equals(playlistFileName)) {
                        Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);  // this call blocks until the load completes
                        // A load counts as cancelled if the flag was set, the loader was
                        // cancelled, or the expander field, which may still hold a builder from an
                        // earlier EXPAND in this instance, reports cancellation.
                        if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    // Report the playlist load completion via a broadcast message
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The static playlist is set before the broadcast, so
                                    // receivers that call getLoadedPlaylist see the new playlist.
                                    loadedPlaylist = playlist;
                                    broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            } else {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The broadcast carries the status set by loadPlaylist (STALE,
                                // NOT_FOUND or ERROR_LOADING), or LOADING if the load was
                                // cancelled inside the loader.
                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            setStatus(CANCELLED_LOADING);
                            broadcastError(playlistFileName, null);
                        }
                    }
                    else {
                        setStatus(ERROR_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    setStatus(SAVING);
                    // SAVE always writes the shared loaded playlist. If none is loaded, the result
                    // is ERROR_SAVING.
                    Playlist playlist = loadedPlaylist;
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlist, playlistFileName);
                } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(EXPANDING);
                    // EXPAND always builds from the shared loaded playlist. If none is loaded, the
                    // result is ERROR_EXPANDING without a playlist ID.
                    Playlist sourcePlaylist = loadedPlaylist;
                    if (sourcePlaylist != null) {
                        String playlistId = sourcePlaylist.playlistId;
                        // All four array IDs must be supplied. A missing one stays 0, and
                        // getStringArray rejects 0 with Resources.NotFoundException.
                        int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs the flag and a name other than "". A missing (null) name
                        // passes the "" test, so savePlaylist receives null and reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expandedPlaylist = null;
                        // A cancel that arrived before the build starts is reported at once,
                        // without building anything.
                        if (cancelRequested) {
                            setStatus(CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.playlistId);
                        } else if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.sourceName);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] trackTypes = resources.getStringArray(track_types_res_id);
                                    // These fields are copied so the expanded playlist keeps the
                                    // category, group, subtitle and flags of the loaded one.
                                    expander.categoryId = sourcePlaylist.categoryId;
                                    expander.groupId = sourcePlaylist.groupId;
                                    expander.subtitle = sourcePlaylist.subtitle;
                                    expander.flags = sourcePlaylist.flags;
                                    expandedPlaylist = expander .build(files, titles, descriptions, trackTypes)
                                                                .create();
                                }
                            }
                        }
                        // Cancellation is checked before the result, so a cancelled build is
                        // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else if (expandedPlaylist != null) {
                            setStatus(EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before broadcasting, so
                                // receivers and later SAVE or EXPAND requests use the expanded
                                // version.
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, playlistFileName);
                        } else if (!cancelRequested) {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is already flagged in onStartCommand, nothing more to do here
                }
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The IntentService base class's implementation will call the onHandleIntent function on a separate thread, then stop the service as soon as all queued work is done
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                // The cancel request is flagged here, so that the running action can abort
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any load or build that is
                // still in progress.
                stopSelf();
            }
            // The cancel intent is still passed on to the base class, so it is queued and later
            // reaches onHandleIntent, where it does nothing.
            return super.onStartCommand(intent, flags, startId);
        }


    //---------------------------------------------------------------------------------------------------------
    // Internal helpers

        // Persists the given status under the given key in the manager's preferences
        private void saveStatusPref(String key, PlaylistManagerStatus value) {
            SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(key, value.name());
                    // commit writes synchronously, so other components that call readStatus right
                    // after see the new value.
                    editor.commit();
                }
            }
        }


        private void broadcastPlaylistSaved(String playlistFileName) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(intent);
        }

        private void broadcastError(String playlistFileName, String playlistId) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by name, so receivers can map it back with
            // PlaylistManagerStatus.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            // The file name and the ID are only added when known. Receivers must allow either
            // extra to be absent.
            if (playlistFileName != null)
                intent.putExtra(EXTRA_FILENAME, playlistFileName);
            if (playlistId != null)
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcast(intent);
        }

}
