/*
 * Robolectric tests of the per-track info dialog on the Audio498496 list. A test may first point a
 * track at metadata registered with ShadowMediaMetadataRetriever, or at a local HTTP server that
 * answers /7.html with a comma-separated status page. It then picks the row's track-info menu
 * entry, which first shows a ProgressDialog. Idling the looper replaces that with the info dialog,
 * whose sections text() reads. closeOnlyDialog checks that this dialog is the only one showing
 * before closing it. StreamMetadataFetcher.parse is also checked directly on pages it must reject.
 */
package com.cydevia.laguseventeen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Counts hits on /7.html, to show that a status lookup which failed is not requested again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread swaps pages
     * between lookups.
     */
    private volatile String page;
    private Audio498496 activity;
    private Host host;

    @Before
    public void launch() {
        host = new Host();
        activity = Robolectric.buildActivity(Audio498496.class).setup().get();
        host.run();
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges; reset drops the
        // file-descriptor transform that tests set on DataSource.
        if (server != null) server.stop(0);
        DataSource.reset();
    }

    /** Serves the status page; returns the stream's URL there. */
    private String serve(final String statusPage) throws IOException {
        page = statusPage;
        // Port 0 lets the system pick a free port, which is read back from getAddress() to build
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // The length counts characters, which equals the byte count because ISO-8859-1 writes
            // each character as one byte.
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes("ISO-8859-1"));
            exchange.close();
        });
        server.start();
        // The track points at /live, which has no handler here; the status shown in the dialog
        // comes from /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private AudioItem track(final int index) {
        // Returns the adapter's own item, so tests that set file or type on it change what the
        // next lookup uses.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private void selectInfo(final int index) {
        Host.pick(Host.rowMenu(activity, index), activity.getString(R.string.audio_context_menu_track_info));
    }

    private Dialog info(final int index) {
        selectInfo(index);
        // Idling runs the pending lookup so the result dialog, not the progress dialog, is the
        // latest.
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog is the only dialog showing, and after OK none is. */
    private static void closeOnlyDialog(final Dialog dialog) {
        // Every dialog shown so far, earlier progress dialogs included, must be hidden except this
        // one.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertEquals(shown == dialog, shown.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
    }

    /** The section's text, or null when the section is hidden. */
    private static String text(final Dialog dialog, final int id) {
        final TextView view = dialog.findViewById(id);
        // A hidden section maps to null, so assertNull checks that a field was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void infoDialogShowsMetadataOfAssetAndUrlTracksAndStatusOfLiveStream() throws IOException {
        // Asset tracks are opened by file descriptor; mapping every descriptor to the key "asset"
        // lets metadata added under that key be found for them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2001");
        // Track 2 is looked up by its URL, so its metadata is keyed on the file value itself.
        ShadowMediaMetadataRetriever.addMetadata(track(2).file, METADATA_KEY_ARTIST, "Bob");
        // Fields: 3 current, status 1, peak 7, max 32, 2 unique, bitrate 128, then the song title,
        // whose own comma survives parsing.
        track(3).file = serve("<html><head></head><body>3,1,7,32,2,128,Test FM, live</body></html>");

        selectInfo(0);
        // Before the looper idles, only the progress dialog is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second tone in A.", text(dialog, R.id.description_text));
        closeOnlyDialog(dialog);
        // Track 1 only has to open and close with no other dialog left showing.
        closeOnlyDialog(info(1));

        dialog = info(2);
        assertEquals("Sample Download", text(dialog, R.id.title_text));
        assertEquals("Bob", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        closeOnlyDialog(dialog);

        dialog = info(3);
        final String nl = System.getProperty("line.separator");
        // A live stream's title is its list title, a blank line, then the status page's song
        // title.
        assertEquals("Seventeen Live" + nl + nl + "Test FM, live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        // The listener line takes current 3 and unique 2, and status 1 shows as online.
        assertEquals(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + nl
                + activity.getString(R.string.metadata_peak_listeners, 7) + nl
                + activity.getString(R.string.metadata_max_listeners, 32) + nl
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        closeOnlyDialog(dialog);
    }

    @Test
    public void lookupPendingWhenTheScreenIsRecreatedRunsBeforeTheListIsBack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Ann");
        ActivityController<Audio498496> screen = Robolectric.buildActivity(Audio498496.class).setup();
        host.run();
        activity = screen.get();
        selectInfo(0);
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        // The selection goes into the Bundle and the first screen is destroyed, so the lookup has
        // to come from the restored state.
        screen.pause().stop().destroy();
        activity = Robolectric.buildActivity(Audio498496.class).setup(state).get();
        // Robolectric keeps no managed dialogs in the saved state; Android shows the progress
        // dialog again while the list is still loading
        activity.showDialog(Audio498496.DIALOG_GETTING_TRACK_INFO);
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The restored screen still finds track 0's asset metadata.
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
    }

    @Test
    public void failedLookupsShowTheFallbackDialogOrTheErrorToast() {
        // A file that cannot be found gives no metadata, yet the dialog still shows the list's
        // title and description.
        track(0).file = "missing.wav";
        final Dialog dialog = info(0);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A one-second tone in A.", text(dialog, R.id.description_text));

        // The progress dialog with no track to look up.
        activity.showDialog(Audio498496.DIALOG_GETTING_TRACK_INFO);
        Host.idle();
        // With no track pending, the progress dialog ends in the error toast instead of an info
        // dialog.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineStreamShowsOfflineAndAFailedLookupIsNotRepeated() throws IOException {
        // A status field of 0 marks the stream offline.
        track(3).file = serve("<html><body>0,0,5,32,0,128,Quiet</body></html>");
        Dialog dialog = info(3);
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_offline)));

        // A page that does not parse drops the status section and leaves the plain title.
        page = "not a status page";
        dialog = info(3);
        assertEquals("Seventeen Live", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // This valid page is never fetched: the count stays at 2, because after the failed parse
        // the URL is not requested again.
        page = "<html><body>1,1,1,32,1,128,Back</body></html>";
        dialog = info(3);
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(2, statusRequests.get());

        // A stream that cannot be reached is not asked again either.
        server.stop(0);
        // Track 2 becomes a live stream at the stopped server's port, so the connection fails and
        // its URL is kept in lastBadHtml.
        track(2).type = AudioItem.AudioItemType.LIVE_STREAM;
        track(2).file = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        assertNull(text(info(2), R.id.shoutcast_text));
        assertEquals(track(2).file, activity.lastBadHtml);
    }

    @Test
    public void statusPageParserRejectsOtherPages() {
        // Rejected in turn: only five fields, a non-numeric field, and fields with no html body
        // around them.
        assertNull(StreamMetadataFetcher.parse("<html><body>4,1,9,50,3</body></html>"));
        assertNull(StreamMetadataFetcher.parse("<html><body>4,x,9,50,3,64,A</body></html>"));
        assertNull(StreamMetadataFetcher.parse("4,1,9,50,3,64,A"));
    }
}
