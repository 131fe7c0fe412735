package com.cydevia.laguseventeen;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and reads the Shoutcast v1 status page ("7.html") of a stream's server. Its body holds
 * one line: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class StreamMetadataFetcher {

    /** The status page could not be fetched: no connection, timeout or an HTTP error. */
    static final int ERROR_CONNECTION = -1;
    /** The status page came but is not a Shoutcast status line. */
    static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MS = 10000;
    // A server that answers with audio instead of the page would never end the body.
    private static final int MAX_PAGE_CHARS = 8192;

    interface Listener {
        void onMetadata(StreamMetadata result);

        /** url is the stream's URL; error is one of the ERROR_ codes. */
        void onError(String url, int error);
    }

    private StreamMetadataFetcher() {
    }

    /**
     * Reads the status page of the server the stream URL names, on the caller's thread.
     */
    static String fetch(final String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 servers send the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + page);

            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
            try {
                char[] buffer = new char[1024];
                int n;
                while (body.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, n);
                }
            }
            finally {
                reader.close();
            }
            return body.toString();
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the status in the page, or null when the page holds no status line.
     */
    static StreamMetadata parse(final String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start == -1 || end < start) return null;

        // The title is last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length != 7) return null;
        try {
            StreamMetadata result = new StreamMetadata(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.onlineFlag = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

}
