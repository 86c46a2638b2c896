/*
 * Every request runs on the worker thread in arrival order. It passes through a check for a cancel
 * mark, an HTTP request whose status must be 200 and whose media type must not be on the caller's
 * list, then a copy loop. Each stage is announced as a local broadcast named BROADCAST_PREFIX plus
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. cancelledUris is the only state shared
 * between the two threads: the main thread adds marks and the worker consumes them with remove.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one download at a time on the worker thread.
 * Every broadcast carries all extras of the download request. CANCEL is handled in onStartCommand
 * on the main thread, so it reaches a download that is already running: that download stops,
 * deletes its partial file and broadcasts CANCELLED.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.example.BLACKPINKKILLTHISLOVE.FileDownloader.action.CANCEL";
    /**
     * Receivers match a stage by this prefix followed by its name, for example the prefix plus
     * PROGRESS.
     */
    static final String BROADCAST_PREFIX = "com.example.BLACKPINKKILLTHISLOVE.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "com.example.BLACKPINKKILLTHISLOVE.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.BLACKPINKKILLTHISLOVE.extra.TO_PATH";

    // the least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // uris whose downloads are cancelled: added on the main thread, taken by the worker thread
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is queued as well; when its turn comes the download it was meant for
        // has already ended, and it only clears the mark.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        // The super call keeps IntentService's queueing of every intent, cancels included, onto
        // the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no request to serve.
        if (intent == null)
            return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing the mark here keeps it from cancelling a later request for the same uri.
            cancelledUris.remove(uri);
            return;
        }
        // A uri marked before its request's turn came is dropped without connecting; remove both
        // tests and consumes the mark, so the next request for that uri runs.
        if (cancelledUris.remove(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING is sent before connecting, so receivers see it even when the connection
            // then fails with ERROR.
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // The optional ACCEPT_HEADER extra becomes the Accept request header; without it the
            // connection's default is used.
            String accept = intent.getStringExtra("com.example.BLACKPINKKILLTHISLOVE.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only 200 counts as success; any other status ends with an ERROR naming the code and
            // uri, before any file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code, uri));
                return;
            }
            String type = connection.getContentType();
            // The optional UNACCEPTABLE_MIME_TYPES list is matched against a lowercased type; a
            // missing list or missing Content-Type skips the check.
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.BLACKPINKKILLTHISLOVE.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters and case are dropped before the lookup: "Text/HTML; charset=UTF-8"
                // becomes "text/html", so listed types must be lowercase to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.download_error_type, mimeType, uri));
                    return;
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast, since now
            // minus 0 exceeds the interval.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            // The output is opened only after the checks, so a rejected response leaves any
            // existing file at TO_PATH untouched; from here on that file is truncated.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The mark is checked once per chunk of up to 8192 bytes, so a cancel takes
                    // effect at the next chunk read; the partial file is removed and the mark
                    // consumed.
                    if (cancelledUris.remove(uri)) {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // With chunks arriving every 100 ms, roughly every fifth one sends PROGRESS;
                    // bytes after the last report go unreported, and DOWNLOADED follows instead.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = newBroadcast(intent, "PROGRESS");
                        progress.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } catch (IOException e) {
                // a failed download leaves no partial file
                out.close();
                file.delete();
                throw e;
            } finally {
                out.close();
                in.close();
            }
            // Reached only after the stream reaches its end and both streams are closed.
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Connection, read and write failures all end here as an ERROR whose message is the
            // exception's text.
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every exit path, including the early returns for status, type and cancel.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent newBroadcast(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers tell downloads apart by FROM_URI and TO_PATH,
        // and see any other extras they sent.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
    }

    private void broadcastError(Intent request, String message) {
        // ERROR_MESSAGE holds the formatted status or media-type text, or an exception's text.
        Intent error = newBroadcast(request, "ERROR");
        error.putExtra("com.example.BLACKPINKKILLTHISLOVE.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
