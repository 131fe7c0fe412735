/*
 * Downloads one HTTP resource per start request on the IntentService worker thread, writes it to
 * the request's target path, and broadcasts each stage locally. onStartCommand records each
 * request's source URI before the worker sees it, and it handles CANCEL at once on the calling
 * thread by marking that URI. The worker moves a URI from queued to running and checks the
 * cancelled set between reads. The queued list, the cancelled set and running are shared by both
 * threads and guarded by the service's monitor.
 */
package com.cydevia.laguseventeen;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each report carries the request's extras
 * (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...), which AudioCacheService reads back.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.cydevia.laguseventeen.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.cydevia.laguseventeen.extra.FROM_URI";

    /** URIs waiting in the queue; a CANCEL for a URI neither queued nor running is ignored. */
    private final List<String> queued = new ArrayList<String>();

    /**
     * URIs marked by CANCEL. An entry is cleared when its request finishes, so a later request for
     * the same URI runs normally.
     */
    private final Set<String> cancelled = new HashSet<String>();

    private String running;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here rather than in the queue, so that it reaches the running download
            synchronized (this) {
                // Only a URI that is queued or running is marked, so a stray cancel can't linger
                // in the set and abort a later request at once.
                if (from != null && (from.equals(running) || queued.contains(from))) {
                    cancelled.add(from);
                }
                // With no work left, this start would otherwise keep the service alive.
                // stopSelf(startId) stops it only if no newer start has arrived.
                if (running == null && queued.isEmpty()) {
                    stopSelf(startId);
                }
            }
            return START_NOT_STICKY;
        }
        // The URI is queued before the superclass hands the intent to the worker, so a CANCEL that
        // comes any time after this is recognised.
        synchronized (this) {
            queued.add(from);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (this) {
            queued.remove(from);
            running = from;
        }
        try {
            download(intent, from, intent.getStringExtra("com.cydevia.laguseventeen.extra.TO_PATH"));
        } finally {
            // This is cleared even when download throws, so the next request doesn't see this URI
            // as running or cancelled.
            synchronized (this) {
                running = null;
                cancelled.remove(from);
            }
        }
    }

    private synchronized boolean isCancelled(String from) {
        return cancelled.contains(from);
    }

    private void download(Intent request, String from, String to) {
        // A request cancelled while still queued is reported without opening a connection.
        if (isCancelled(from)) {
            send("CANCELLED", request);
            return;
        }
        send("DOWNLOADING", request);

        File file = new File(to);
        // Cleared once writing starts: a failed request leaves an earlier file alone
        boolean keepFile = true;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.cydevia.laguseventeen.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // This call sends the request. Any status outside 2xx, for example 404, becomes ERROR
            // with the status line, and an existing file is left alone.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Compared without parameters such as "; charset=utf-8"
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so listed types
            // match only when written in lowercase.
            List<String> unacceptable = request.getStringArrayListExtra("com.cydevia.laguseventeen.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            // From here on, any failure deletes the partly written file in the outer finally
            // block.
            keepFile = false;
            OutputStream out = new FileOutputStream(file);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgress = 0;
                int n;
                // Cancel is checked before every read, so it takes effect within one 8192-byte
                // buffer. stopped tells a cancel apart from end of stream.
                while (!(stopped = isCancelled(from)) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress reports a second
                    long now = SystemClock.uptimeMillis();
                    // A lastProgress of 0 forces a report after the first buffer. Reads at t,
                    // t+200 and t+600 ms report at t and t+600.
                    if (lastProgress == 0 || now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", request);
                        progress.putExtra("com.cydevia.laguseventeen.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.cydevia.laguseventeen.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // keepFile stays false after a cancel, so the partial file is deleted.
            if (stopped) {
                send("CANCELLED", request);
            } else {
                keepFile = true;
                send("DOWNLOADED", request);
            }
        } catch (IOException e) {
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!keepFile) {
                file.delete();
            }
        }
    }

    private Intent reply(String result, Intent request) {
        Intent broadcast = new Intent("com.cydevia.laguseventeen.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the extras are copied. The action is built from result, for example
        // ".broadcast.DOWNLOADED".
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(String result, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(result, request));
    }

    private void sendError(Intent request, String message) {
        Intent error = reply("ERROR", request);
        error.putExtra("com.cydevia.laguseventeen.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
