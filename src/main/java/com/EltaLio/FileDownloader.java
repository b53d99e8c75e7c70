/*
 * Downloads files for AudioCacheService and reports each step as a local broadcast named
 * BROADCAST_PREFIX plus the step. onStartCommand runs on the main thread and records cancels in
 * the static cancels map, so that a download already running on the worker thread can see them.
 * onHandleIntent takes queued requests one at a time. It writes to a ".part" file, checks the map
 * between buffers, and renames the file to the target only when the download completes
 * uncancelled.
 */
package com.EltaLio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file from FROM_URI to TO_PATH, one request after the other, and tells
 * AudioCacheService how it goes (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR); each
 * broadcast carries the request's extras back. A CANCEL stops a download of FROM_URI requested
 * before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.EltaLio.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.EltaLio.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.EltaLio.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.EltaLio.extra.TO_PATH";
    /**
     * A cancel stops only requests whose timestamp is not later than the cancel's, so a request
     * made again after a cancel runs. A request without a timestamp counts as 0, so any cancel of
     * its uri stops it.
     */
    private static final String EXTRA_TIMESTAMP = "com.EltaLio.extra.TIMESTAMP";

    /** Uri to the time a cancel for it was asked. */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach a download already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a timestamp is dated now. The entry stays in the map, so it
                // goes on stopping every request of this uri stamped at or before it.
                cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent still enters the worker queue; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(path);
        // Without OVERWRITE, an existing target is reported as DOWNLOADED without any network
        // access.
        if (!intent.getBooleanExtra("com.EltaLio.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        // Bytes go to the ".part" file first, so the target path only ever holds a complete
        // download.
        File part = new File(path + ".part");
        try {
            // Checked before connecting, so a request cancelled while it waited in the queue makes
            // no connection.
            if (isCancelled(intent)) {
                broadcast("CANCELLED", intent, null);
                return;
            }
            broadcast("DOWNLOADING", intent, null);
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.EltaLio.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcast("ERROR", intent, getString(R.string.download_failed, uri) + " (HTTP " + code + ")");
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra("com.EltaLio.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // For example, "audio/mpeg; charset=x" becomes "audio/mpeg". Only the header
                    // is lower-cased, so the refused entries must already be in lower case to
                    // match.
                    String mime = type.split(";")[0].trim().toLowerCase();
                    if (refused.contains(mime)) {
                        broadcast("ERROR", intent, getString(R.string.download_failed, uri) + " (" + mime + ")");
                        return;
                    }
                }
                // This is -1 when the server sends no length; it is still passed on as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                File dir = target.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                long done = 0, reported = 0;
                try {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // The check runs once per buffer, so a cancel is noticed within one more
                        // read of at most 16384 bytes.
                        if (isCancelled(intent)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress goes out after each further 64 KiB. With full 16384-byte reads,
                        // that is at 65536, 131072 and so on; shorter reads shift these numbers.
                        if (done - reported >= 65536) {
                            reported = done;
                            Intent progress = broadcastIntent("PROGRESS", intent);
                            progress.putExtra("com.EltaLio.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.EltaLio.extra.TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Checked again after the loop to cover both the break and a cancel that arrived
                // after the last read. The partial file is then deleted.
                if (isCancelled(intent)) {
                    part.delete();
                    broadcast("CANCELLED", intent, null);
                } else if (part.renameTo(target)) {
                    broadcast("DOWNLOADED", intent, null);
                } else {
                    // The rename failed; the ".part" file is left in place.
                    broadcast("ERROR", intent, getString(R.string.download_failed, uri));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // This covers connect, read and write failures, and a malformed uri, since
            // MalformedURLException is an IOException.
            part.delete();
            broadcast("ERROR", intent, getString(R.string.download_failed, uri));
        }
    }

    private static boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so that receivers can tell which request the broadcast
        // is about.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(String name, Intent request, String error) {
        Intent intent = broadcastIntent(name, request);
        if (error != null) {
            intent.putExtra("com.EltaLio.extra.ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
