/*
 * Robolectric tests of the playlist manager service behind the Audio498496 screen, and of how the
 * screen drives it through LOAD, EXPAND, SAVE and CANCEL intents. Two paths are used: runManager
 * takes the next manager intent the screen started and handles it on a new manager, while handle
 * feeds hand-built intents straight to one new manager and reads back the status. The loaded
 * playlist is static on the manager, so it carries from one handled intent to the next. The
 * broadcast manager singleton is cleared before each test so screens from earlier tests no longer
 * receive.
 */
package com.cydevia.laguseventeen;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static com.cydevia.laguseventeen.PlaylistManagerStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the playlist file in the app's files directory; saveFile writes it and intent passes
     * the same name in the FILENAME extra.
     */
    static final String FILE = "Audio498496_playlist.json";
    static final String ID = "Audio498496/playlist_935097_804629_498496";
    /**
     * Prefix of every manager action; runManager strips it so tests compare bare names such as
     * "LOAD" or "EXPAND".
     */
    static final String PRE = "com.cydevia.laguseventeen.Audio498496.PlaylistManager.action.";
    static final String EXTRA = "com.cydevia.laguseventeen.PlaylistManager.extra.";
    /**
     * One day in milliseconds, sent as MAX_AGE_MILLISECS, so saveFile(2 * DAY) gives a file older
     * than the limit.
     */
    static final long DAY = 86400000L;
    final Application app = RuntimeEnvironment.getApplication();

    // Robolectric keeps statics between tests: drop the broadcast receivers of earlier tests' screens
    @Before
    public void resetBroadcasts() throws Exception {
        // Setting the static singleton field to null makes the next getInstance build a fresh
        // manager with no receivers.
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    // A one-track playlist file saved ageMillis ago
    void saveFile(final long ageMillis) throws Exception {
        String[] one = {"Saved"};
        // Builds a one-track playlist using "Saved" as file, title and description, with type
        // FILE, and saves it so the JSON can then be rewritten.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(ID, "Audio498496").build(one, one, one, new String[] {"FILE"}).create()).save(app, FILE);
        File f = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // savedAt is now minus the age, so a negative age dates the file in the future; -3600000
        // puts it one hour ahead, and the load test expects STALE for that.
        json.put("savedAt", System.currentTimeMillis() - ageMillis);
        Files.write(f.toPath(), json.toString().getBytes("UTF-8"));
    }

    // Hands the next intent started for the manager to a new manager, as the host would
    String runManager() {
        Intent i = shadowOf(app).getNextStartedService();
        while (!i.getComponent().getClassName().endsWith("PlaylistManager")) i = shadowOf(app).getNextStartedService();
        // onHandleIntent runs synchronously on the test thread; idling the main looper then
        // delivers whatever the manager posted back to the screen.
        Robolectric.buildService(Audio498496_PlaylistManager.class, i).create().get().onHandleIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
        return i.getAction().substring(PRE.length());
    }

    PlaylistManagerStatus handle(final Intent... intents) {
        // Each call uses a new manager. A CANCEL goes through onStartCommand instead of
        // onHandleIntent, and tests place it before the intent they expect to come out cancelled.
        Audio498496_PlaylistManager m = Robolectric.buildService(Audio498496_PlaylistManager.class).create().get();
        for (Intent i : intents) {
            if (i.getAction().endsWith("CANCEL")) m.onStartCommand(i, 0, 1);
            else m.onHandleIntent(i);
        }
        return Audio498496_PlaylistManager.readStatus(app);
    }

    Intent intent(final String action) {
        // Besides the file name and the one-day max age, the extras carry the four array resources
        // the manager expands tracks from.
        return new Intent(PRE + action, null, app, Audio498496_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio498496_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio498496_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio498496_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio498496_track_types);
    }

    // The row the adapter binds at index i
    static View row(final Audio498496 a, final int i) {
        RecyclerView list = a.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder directly makes any index readable, whether or not the list
        // has laid out that row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static String title(final Audio498496 a, final int i) {
        return ((TextView) row(a, i).findViewById(R.id.row_title)).getText().toString();
    }

    // Nothing plays: the player service stays unbound, the cache service is bound
    static Host noPlayer() {
        Host host = new Host();
        // With the player's START action unbindable, no player service binds, so the screen's own
        // list cursor is what moves.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.cydevia.laguseventeen.audio.action.START");
        return host;
    }

    static MenuItem refreshItem(final Audio498496 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void nextAndPreviousMoveTheListCursorAndNoPlaylistToasts() {
        Host host = noPlayer();
        Audio498496 a = Robolectric.buildActivity(Audio498496.class).setup().get();
        host.run();
        // Four tracks: next moves from 0 to 1, then two presses of prev go to 0 and wrap around to
        // 3.
        assertTrue(row(a, 0).isActivated());
        a.findViewById(R.id.next).performClick();
        assertTrue(row(a, 1).isActivated());
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        assertTrue(row(a, 3).isActivated());

        // While the manager is still busy the screen has no playlist of its own yet
        app.getSharedPreferences("com.cydevia.laguseventeen.Audio498496.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        // A new screen started while the manager's stored status is LOADING has no playlist, so
        // next only shows the no-playlist toast.
        a = Robolectric.buildActivity(Audio498496.class).setup().get();
        a.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstLaunchExpandsAndLeavingSavesNextLaunchLoadsAndRefreshReExpands() throws Exception {
        new Host();
        String last = app.getResources().getStringArray(R.array.Audio498496_track_titles)[3];
        ActivityController<Audio498496> c = Robolectric.buildActivity(Audio498496.class).setup();
        // On first launch there is no file yet, so LOAD stores NOT_FOUND and the screen follows up
        // with EXPAND from the arrays.
        assertEquals("LOAD", runManager());
        assertEquals(NOT_FOUND, Audio498496_PlaylistManager.readStatus(app));
        assertEquals("EXPAND", runManager());
        assertEquals(last, title(c.get(), 3));
        File file = new File(app.getFilesDir(), FILE);
        // The file is deleted before leaving, so its existence afterwards shows that the SAVE
        // started on destroy wrote it.
        file.delete();
        c.pause().stop().destroy();
        assertEquals("SAVE", runManager());
        assertTrue(file.exists());

        Audio498496 a = Robolectric.buildActivity(Audio498496.class).setup().get();
        assertEquals("LOAD", runManager());
        // The second launch finds the file within the day as FRESH, builds the list from it and
        // sends SAVE again.
        assertEquals(FRESH, Audio498496_PlaylistManager.readStatus(app));
        assertEquals(last, title(a, 3));
        assertEquals("SAVE", runManager());

        // Refresh shows a progress bar as the menu item's action view until its EXPAND finishes;
        // the SAVED status shows the expand saved too.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(a).getActionView() instanceof ProgressBar);
        assertEquals("EXPAND", runManager());
        assertNull(refreshItem(a).getActionView());
        assertEquals(SAVED, Audio498496_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleFileIsRebuiltFromTheArraysAndSaved() throws Exception {
        new Host();
        // Two days old against a one-day limit, so the screen's LOAD is followed by EXPAND.
        saveFile(2 * DAY);
        Audio498496 a = Robolectric.buildActivity(Audio498496.class).setup().get();
        assertEquals("LOAD", runManager());
        assertEquals("EXPAND", runManager());
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The saved file is fresh again and holds the arrays' tracks in the screen's asset folder
        assertEquals(FRESH, handle(intent("LOAD")));
        Playlist saved = Audio498496_PlaylistManager.getLoadedPlaylist();
        assertEquals(Arrays.asList(4, "Audio498496", ID), Arrays.asList(saved.size(), saved.folder, saved.playlistId));
    }

    @Test
    public void gotoCurrentTrackToasts() {
        new Host();
        Audio498496 a = Robolectric.buildActivity(Audio498496.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadedListTakesTheModesOfThePreferences() throws Exception {
        Host host = new Host();
        app.getSharedPreferences("com.cydevia.laguseventeen.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ActivityController<Audio498496> c = Robolectric.buildActivity(Audio498496.class).setup();
        host.run();
        c.stop();
        host.run();
        assertEquals(FRESH, handle(intent("LOAD")));
        Playlist loaded = Audio498496_PlaylistManager.getLoadedPlaylist();
        assertEquals(Arrays.asList(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE), Arrays.asList(loaded.repeatMode, loaded.shuffleMode));
    }

    @Test
    public void loadJudgesTheFileBySaveTime() throws Exception {
        // No file has been saved yet at this point.
        assertEquals(NOT_FOUND, handle(intent("LOAD")));
        // One minute past the one-day limit.
        saveFile(DAY + 60000);
        assertEquals(STALE, handle(intent("LOAD")));
        saveFile(-3600000);
        assertEquals(STALE, handle(intent("LOAD")));
        // A max age of 0 never counts a file as stale
        assertEquals(FRESH, handle(Audio498496_PlaylistManager.createLoadIntent(app, FILE)));
        // Truncated JSON cannot be parsed, which is reported as ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"items\": [".getBytes("UTF-8"));
        assertEquals(ERROR_LOADING, handle(intent("LOAD")));
    }

    @Test
    public void saveAndExpandNeedAPlaylistAndCancelStopsLoadAndExpand() throws Exception {
        // Clears the static playlist so that neither SAVE nor EXPAND has anything to work on.
        Audio498496_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(ERROR_SAVING, handle(intent("SAVE")));
        assertEquals(ERROR_EXPANDING, handle(intent("EXPAND")));

        saveFile(0);
        assertEquals(CANCELLED_LOADING, handle(intent("CANCEL"), intent("LOAD")));
        // An empty playlist gives EXPAND something to fill, so the CANCEL before it is what makes
        // it stop.
        Audio498496_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(ID, "Audio498496").build());
        assertEquals(CANCELLED_EXPANDING, handle(intent("CANCEL"), intent("EXPAND")));

        // Arrays of unequal length give an empty list, which is saved and loaded again
        assertEquals(SAVED, handle(intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.activity_000_classes)));
        // Reloading shows that what the expand saved was the empty list.
        assertEquals(FRESH, handle(intent("LOAD")));
        assertEquals(0, Audio498496_PlaylistManager.getLoadedPlaylist().size());
    }
}
