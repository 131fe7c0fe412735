/*
 * Robolectric tests of Playlist and AudioItem. They cover cursor moves in order and in shuffle, a
 * JSON save and load round trip through PlaylistLoader, builder cancellation and unequal arrays,
 * item key normalising and sameness, and parcelling. One test also taps and long-presses rows on
 * the screen. The builder helper makes n tracks named f0, f1 and so on, used as file, title and
 * description, all of type FILE.
 */
package com.cydevia.laguseventeen;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.cydevia.laguseventeen.Playlist.AdvanceReason.*;
import static com.cydevia.laguseventeen.Playlist.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same array serves as files, titles and descriptions, so each track i shows as "f" + i.
     */
    static Playlist.PlaylistBuilder builder(final int n) {
        String[] s = new String[n], t = new String[n];
        for (int i = 0; i < n; i++) { s[i] = "f" + i; t[i] = "FILE"; }
        return new Playlist.PlaylistBuilder("id", "Audio498496").build(s, s, s, t);
    }

    @Test
    public void rowTapMovesTheCursorAndLongPressOpensTheTracksMenu() {
        Host host = PlaylistManagerTest.noPlayer();
        Audio498496 a = Robolectric.buildActivity(Audio498496.class).setup().get();
        host.run();
        RecyclerView list = a.findViewById(R.id.recycler);
        list.getChildAt(2).performClick();
        assertTrue(PlaylistManagerTest.row(a, 2).isActivated());

        assertTrue(list.getChildAt(1).performLongClick());
        assertEquals(a.getResources().getStringArray(R.array.Audio498496_track_titles)[1],
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void advanceAndPreviousFollowTheModes() {
        Playlist p = builder(3).create();
        // A new playlist starts at 0. Previous from 0 wraps to the last index, 2, and a MANUAL
        // advance from 2 wraps back to 0.
        assertEquals(0, p.currentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.currentIndex());

        // Shuffled, the tracks follow shuffledItems, each once per round
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is items 2, 0, 1. From item 0 (second place), advance goes to item 1,
        // then wraps to item 2, and previous returns to item 1.
        p.shuffledItems = Arrays.asList(p.getItem(2), p.getItem(0), p.getItem(1));
        p.advance(MANUAL);
        assertEquals(1, p.currentIndex());
        p.advance(MANUAL);
        assertEquals(2, p.currentIndex());
        p.moveToPrevious();
        assertEquals(1, p.currentIndex());
    }

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        Playlist p = builder(3).create();
        p.categoryId = "c";
        p.flags = 5;
        p.creationMode = Playlist.CreationMode.MANUAL;
        p.repeatMode = ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // The index is set after shuffle so the value that is saved is a known 2.
        p.setCurrentIndex(2);
        p.getItem(1).artist = "A";
        p.playbackState = AudioService.PlaybackState.Paused;
        // loadedAtMillis must fall between this moment and the end of the load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "x.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "x.json");
        assertTrue(loader.loadedAtMillis >= before && loader.loadedAtMillis <= System.currentTimeMillis());
        Playlist q = new Playlist(loader, app);
        // The builder's second argument, "Audio498496", is expected back as both sourceName and
        // folder.
        assertEquals(Arrays.asList(p.playlistKey, p.playlistId, "Audio498496", "Audio498496", "c", 5, p.creationMode, ALL_TRACKS,
                p.shuffleMode, p.timestamp, p.items, p.shuffledItems, 2, "A", AudioService.PlaybackState.Paused),
                Arrays.asList(q.playlistKey, q.playlistId, q.sourceName, q.folder, q.categoryId, q.flags, q.creationMode, q.repeatMode,
                q.shuffleMode, q.timestamp, q.items, q.shuffledItems, q.currentIndex(), q.getItem(1).artist, q.playbackState));

        // A cancelled build gives no playlist, arrays of unequal length an empty one
        Playlist.PlaylistBuilder b = builder(2);
        b.cancel();
        assertNull(b.create());
        // One-element file, title and description arrays with an empty type array give an empty
        // playlist, not null.
        assertEquals(0, new Playlist.PlaylistBuilder("id", "s").build(new String[1], new String[1], new String[1], new String[0]).create().size());
    }

    @Test
    public void itemKeysKindsAndParcel() {
        AudioItem.AudioItemBuilder b = new AudioItem.AudioItemBuilder();
        b.file = " http://h/a/ ";
        b.type = AudioItem.AudioItemType.LIVE_STREAM;
        AudioItem live = b.build();
        b.file = "HTTP://h/a";
        b.type = AudioItem.AudioItemType.URL;
        AudioItem url = b.build();
        // Surrounding spaces and the trailing slash are dropped, and a null file gives an empty
        // key.
        assertEquals("http://h/a", AudioItem.normalizeKey(live.file));
        assertEquals("", AudioItem.normalizeKey(null));
        // Items count as the same across item types and across the case of the scheme, but two
        // nulls, or the placeholder, never do.
        assertTrue(AudioItem.isSame(live, url));
        assertFalse(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(AudioItem.placeholder(), url));

        url.artist = "A";
        Parcel parcel = Parcel.obtain();
        url.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(url, copy);
        assertEquals("A", copy.artist);
    }
}
