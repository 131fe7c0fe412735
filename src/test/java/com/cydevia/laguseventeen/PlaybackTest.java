/*
 * Plays the app's track list through the real screen and AudioService under Robolectric, with
 * every track reported as Host.TRACK_MILLIS long. Clicks and menu picks go to the screen, then the
 * main looper clock is advanced and Host routes the service starts. Assertions then check the
 * service state and the views together. The shuffle and repeat modes are checked again after a
 * fresh Host, service and screen, to show they come back from preferences.
 */
package com.cydevia.laguseventeen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 61000 ms, shown as "1:01"; idling this long runs a track to its end.
     */
    private static final int LENGTH = Host.TRACK_MILLIS;

    private Host host;
    private AudioService service;
    private ActivityController<Audio498496> screen;
    private Audio498496 activity;
    private String[] titles, files;

    @Before
    public void setUp() {
        launch();
        files = activity.getResources().getStringArray(R.array.Audio498496_track_files);
        titles = activity.getResources().getStringArray(R.array.Audio498496_track_titles);
    }

    /**
     * A new Host also clears the singletons, so a second launch starts from the saved preferences
     * alone.
     */
    private void launch() {
        host = new Host();
        service = host.service(AudioService.class);
        screen = Robolectric.buildActivity(Audio498496.class).setup();
        activity = screen.get();
        host.run();
    }

    /** Lets the host's clock run for ms, then routes what the screen started. */
    private void idle(long ms) {
        // Moves the main looper clock forward, firing the screen's timers and the media player's
        // scheduled events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private void tapRow(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A view holder exists only for a bound row, so the row is scrolled into view and laid out
        // first.
        list.scrollToPosition(index);
        idle(0);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle(0);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(files[index], service.getCurrentItem().file);
        // The title view must match the same index as the service's current file, so the screen
        // and service agree.
        assertEquals(titles[index], text(R.id.track_title));
    }

    private void assertStopped() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // A stop resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingRowOrPlayPlaysTrack() {
        click(R.id.play);
        assertPlaying(0);
        tapRow(1);
        assertPlaying(1);
        // The seek bar's range equals the track length.
        assertEquals(LENGTH, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // An http file and a live stream play from their URLs
        tapRow(2);
        assertPlaying(2);
        tapRow(3);
        assertPlaying(3);
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        tapRow(0);
        // Advancing the clock one second moves the playing position to at least 1000.
        idle(1000);
        click(R.id.pause);
        int position = service.getPosition();
        assertTrue(service.isPaused() && position >= 1000);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current-time label blinks: hidden after 500 ms, shown again after 1000
        // ms.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        // The position does not move while paused.
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.stop);
        assertStopped();
        assertEquals("", text(R.id.track_title));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());

        tapRow(0);
        // The options menu's stop does the same as the stop button.
        menu(R.id.stop);
        assertStopped();
    }

    @Test
    public void previousAndNextMoveThePlayingTrack() {
        tapRow(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void pauseWhilePreparingLeavesTrackPaused() {
        // A 1000 ms preparation delay, so the pause below arrives before the track is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[3]), new MediaInfo(LENGTH, 1000));
        tapRow(3);
        click(R.id.pause);
        idle(1000);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertPlaying(3);
    }

    @Test
    public void previousAndNextWhileStoppedMarkTheRowThatPlayPlays() {
        // While stopped, next, next, prev moves the cursor from row 0 to row 1 without playing.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean cursor = list.getChildAdapterPosition(row) == 1;
            // Only the cursor row is activated and drawn with a solid colour background.
            assertEquals(cursor, row.isActivated());
            assertEquals(cursor, row.getBackground().getCurrent() instanceof ColorDrawable);
        }
        click(R.id.play);
        assertPlaying(1);
    }

    @Test
    public void trackEndGoesOnByRepeatMode() {
        int last = files.length - 1;
        tapRow(last - 1);
        // Repeat is off by default: the next-to-last track runs on into the last one, and the last
        // one stops playback.
        idle(LENGTH);
        assertPlaying(last);
        idle(LENGTH);
        assertStopped();

        // One click turns on repeat of the current track, so track 1 restarts.
        click(R.id.indicator_repeat);
        tapRow(1);
        idle(LENGTH);
        assertPlaying(1);

        // A second click repeats the whole list, so the end of the last track wraps to the first.
        click(R.id.indicator_repeat);
        tapRow(last);
        idle(LENGTH);
        assertPlaying(0);
    }

    @Test
    public void shuffleAndRepeatTogglePersistAndReachService() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The tint with shuffle off, compared below to show the toggle changes the colour and
        // restores it.
        Object offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(offTint, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Each click steps the repeat mode in order OFF, ONE_TRACK, ALL, OFF, with a toast and an
        // icon for each.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // The menu sets a mode directly, which is left as ONE_TRACK for the relaunch.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A new screen and a new service: the modes come back from the preferences.
        screen.pause().stop().destroy();
        launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // What a drag does inside the widget: set the progress as the user's.
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal",
                ClassParameter.from(int.class, 2000), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        idle(0);
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        // The seek moves the service, the label and the bar together.
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void endOfListFollowsShuffledOrder() {
        click(R.id.indicator_shuffle);
        // A known shuffled order: the list backwards.
        Playlist list = service.getPlaylist();
        // Replaces the random order with the list reversed, so the next track after row 1 is row
        // 0.
        list.shuffledItems = new ArrayList<>(list.items);
        Collections.reverse(list.shuffledItems);
        tapRow(1);
        idle(LENGTH);
        assertPlaying(0);
        // Row 0 ends the reversed order, so with repeat off playback stops.
        idle(LENGTH);
        assertStopped();

        // With repeat all, row 0 wraps to the start of the reversed order, the last file.
        menu(R.id.repeat_mode_all);
        tapRow(0);
        idle(LENGTH);
        assertPlaying(files.length - 1);
    }

    @Test
    public void failingTrackShowsErrorAndStops() {
        // setDataSource throws for this file, so the tap fails before play begins.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[2]), new IOException("unreadable"));
        tapRow(2);
        assertStopped();
        assertEquals(activity.getString(R.string.error_playing_track, titles[2]), text(R.id.track_title));

        // An error while playing goes the same way.
        MediaInfo info = new MediaInfo(LENGTH, 0);
        // A media error with what 1 and extra 0 fires 1000 ms into playback.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[3]), info);
        tapRow(3);
        idle(1000);
        assertStopped();
        assertEquals(activity.getString(R.string.error_playing_track, titles[3]), text(R.id.track_title));
    }

    @Test
    public void managerListReplacesSameListKeepingTrack() {
        tapRow(1);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.playlistKey = service.getPlaylist().playlistId;
        builder.items = new ArrayList<>(service.getPlaylist().items);
        // A reload of the same list id in reverse order: track 1 now sits at files.length - 2.
        Collections.reverse(builder.items);
        Playlist reloaded = builder.build();
        AudioService.onPlaylistLoaded(reloaded);
        idle(0);
        // The service takes the new list and keeps playing the same track at its new index.
        assertSame(reloaded, service.getPlaylist());
        assertEquals(files.length - 2, reloaded.currentIndex());
        assertPlaying(1);

        // An expansion with another list key leaves the current list in place.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("other", "Audio498496").build());
        idle(0);
        assertSame(reloaded, service.getPlaylist());

        // A refresh that ends after the screen has gone hands the service the built list
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh is still running when the screen is destroyed; its result reaches the
        // service anyway.
        screen.pause().stop().destroy();
        idle(0);
        assertSame(Audio498496_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(files[1], service.getCurrentItem().file);
    }

    @Test
    public void timeFormatsMinutesAndHours() {
        // 36123000 ms is 36123 s, which is 10 h, 2 min and 3 s.
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }
}
