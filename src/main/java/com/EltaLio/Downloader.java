package com.EltaLio;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server how the stream is doing: its status page (/7.html) lists the
 * current listeners, the status, the peak and maximum listeners, the unique listeners, the bit
 * rate and the song title, comma separated.
 */
public class Downloader extends TrackInfoTask<String> {

    public Downloader(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... streamUris) {
        // Only the first uri is used.
        Uri stream = Uri.parse(streamUris[0]);
        if (stream.getScheme() == null || stream.getAuthority() == null) {
            return fail(streamUris[0], -1);
        }
        try {
            URL url = new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends its status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                TrackInfo info = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? parse(read(connection.getInputStream())) : null;
                return info != null ? info : fail(streamUris[0], -1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A network failure reports -3, unlike the -1 for a bad uri or a page that is not a
            // status page.
            return fail(streamUris[0], -3);
        }
    }

    /** The stream's status from the page, or null when the page is not a status page. */
    static TrackInfo parse(String html) {
        // Every tag is stripped first, so "<body>3,1,10,50,7,128,A, B</body>" leaves the bare
        // comma list.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: the list above gives the title "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // Reading stops once 64 KiB are held; the check comes before each write, so up to one
            // buffer more may be kept.
            for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // ISO-8859-1 maps every byte to one char, so no byte sequence fails to decode.
        return bytes.toString("ISO-8859-1");
    }
}
