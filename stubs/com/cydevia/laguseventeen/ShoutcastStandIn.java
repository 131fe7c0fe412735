package com.cydevia.laguseventeen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small Shoutcast-v1-style HTTP server on 127.0.0.1 for runs on
 * this machine, so the track list's URL track and live stream have something to reach.
 *   /7.html      status page: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   /live        an endless 440 Hz tone as WAV, paced in real time, until the client closes
 *   /sample.wav  a two-second 440 Hz tone as a WAV file
 * Port from the system property shoutcast.port (default 8765). Run: java ... ShoutcastStandIn
 */
public final class ShoutcastStandIn {

    static final String NAME = "Stand-in Tone Radio";
    static final int MAX_LISTENERS = 32;
    static final int SAMPLE_RATE = 8000;
    // 16-bit mono at 8 kHz.
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;

    private final List<String> openListeners = new ArrayList<String>();
    private int peakListeners;

    public static void main(final String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("shoutcast.port", "8765"));
        HttpServer server = new ShoutcastStandIn().start(port);
        System.out.println("Shoutcast stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free one) and returns the running server. */
    HttpServer start(final int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                send(exchange, "text/html; charset=ISO-8859-1", statusPage().getBytes(StandardCharsets.ISO_8859_1));
            }
        });
        server.createContext("/sample.wav", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                int dataBytes = SAMPLE_RATE * 2 * 2;
                byte[] wav = new byte[44 + dataBytes];
                System.arraycopy(wavHeader(dataBytes), 0, wav, 0, 44);
                tone(wav, 44, dataBytes, 0);
                send(exchange, "audio/x-wav", wav);
            }
        });
        server.createContext("/live", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                streamLive(exchange);
            }
        });
        server.start();
        return server;
    }

    synchronized String statusPage() {
        int current = openListeners.size();
        int unique = new HashSet<String>(openListeners).size();
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + current + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE_KBPS + "," + NAME + "</body></html>";
    }

    private void streamLive(final HttpExchange exchange) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            openListeners.add(listener);
            peakListeners = Math.max(peakListeners, openListeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", NAME);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A stream has no end, so the header announces the largest size it can hold.
            out.write(wavHeader(0x7ffffff0));
            byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
            long sample = 0;
            long started = System.currentTimeMillis();
            while (true) {
                tone(chunk, 0, chunk.length, sample);
                out.write(chunk);
                out.flush();
                sample += chunk.length / 2;
                long due = started + sample * 1000 / SAMPLE_RATE;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener closed the connection.
        }
        finally {
            synchronized (this) {
                openListeners.remove(listener);
            }
            exchange.close();
        }
    }

    private static void send(final HttpExchange exchange, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The 44-byte header of a 16-bit mono PCM WAV file holding dataBytes of samples. */
    static byte[] wavHeader(final int dataBytes) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 36 + dataBytes, 4);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16, 4);
        putInt(h, 20, 1, 2);
        putInt(h, 22, 1, 2);
        putInt(h, 24, SAMPLE_RATE, 4);
        putInt(h, 28, SAMPLE_RATE * 2, 4);
        putInt(h, 32, 2, 2);
        putInt(h, 34, 16, 2);
        put(h, 36, "data");
        putInt(h, 40, dataBytes, 4);
        return h;
    }

    /** Fills length bytes from offset with a 440 Hz tone, starting at the given sample number. */
    static void tone(final byte[] buffer, final int offset, final int length, final long firstSample) {
        for (int i = 0; i < length / 2; i++) {
            double t = (double) (firstSample + i) / SAMPLE_RATE;
            putInt(buffer, offset + i * 2, (int) (Math.sin(2 * Math.PI * 440 * t) * 8000), 2);
        }
    }

    private static void put(final byte[] buffer, final int offset, final String ascii) {
        byte[] bytes = ascii.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
    }

    private static void putInt(final byte[] buffer, final int offset, final int value, final int size) {
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

}
