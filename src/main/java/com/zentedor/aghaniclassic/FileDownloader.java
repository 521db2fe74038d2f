/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread, while
 * cancellation arrives on the main thread; the two volatile fields are the only state the two
 * threads share. A download intent must have no action, since onHandleIntent skips any intent that
 * has one. Each run broadcasts DOWNLOADING, writes to the .part file, renames it into place and
 * broadcasts DOWNLOADED. A cancel gives CANCELLED and a failure gives ERROR, both after the
 * partial file is deleted.
 */
package com.zentedor.aghaniclassic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, through a temporary file that is renamed
 * when complete, and reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR by broadcast.
 * FileDownloader.action.CANCEL is acted on in onStartCommand, on the main thread, so that it
 * reaches the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * The FROM_URI of the download in progress, or null between downloads; a CANCEL for any other
     * URI, including one still queued, is ignored.
     */
    private volatile String downloadingUri;
    /**
     * Checked before every buffer read and reset at the start of each download, so an earlier
     * cancel does not stop the next one.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Where the download of path is written until it is complete.
     */
    static String tempPath(String path) {
        // Example: "/dir/a.mp3" gives "/dir/a.mp3.part"; AudioCacheMap.getTempPath relies on this
        // same rule.
        return path + ".part";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.zentedor.aghaniclassic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
            // Only the running URI is compared, so a cancel must carry exactly the FROM_URI string
            // of the download.
            if (uri != null && uri.equals(downloadingUri)) {
                cancelRequested = true;
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.zentedor.aghaniclassic.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.zentedor.aghaniclassic.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.zentedor.aghaniclassic.extra.AUTOPLAY", false);
        Intent result;
        // OVERWRITE forces a fresh fetch. Otherwise an existing file counts as done and skips
        // straight to DOWNLOADED, with no DOWNLOADING broadcast.
        if (intent.getBooleanExtra("com.zentedor.aghaniclassic.extra.OVERWRITE", false) || !new File(toPath).exists()) {
            // Set before the DOWNLOADING broadcast goes out, so a CANCEL sent in reaction to that
            // broadcast finds the URI.
            downloadingUri = fromUri;
            cancelRequested = false;
            File temp = new File(tempPath(toPath));
            result = result("DOWNLOADING", fromUri);
            result.putExtra("com.zentedor.aghaniclassic.extra.TO_PATH", toPath);
            sendBroadcast(result);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                try {
                    String accept = intent.getStringExtra("com.zentedor.aghaniclassic.extra.ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    // Any code other than 200, even another 2xx, fails the download; for example,
                    // "HTTP 404 for" plus the URI becomes part of the ERROR_MESSAGE.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                    }
                    ArrayList<String> refused = intent.getStringArrayListExtra("com.zentedor.aghaniclassic.extra.UNACCEPTABLE_MIME_TYPES");
                    String type = connection.getContentType();
                    // Parameters are dropped before the check, so "audio/mpeg; charset=x" is
                    // compared as "audio/mpeg". A missing header or a missing list lets any type
                    // through.
                    if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                        throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        // A read can block, so a cancel takes effect once the current read
                        // returns, after at most one more buffer is written.
                        for (int n; !cancelRequested && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        // Both streams are closed even when a read or a write throws.
                        out.close();
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
                // A cancelled run deletes the partial file and broadcasts CANCELLED without
                // TO_PATH; the finally below still clears downloadingUri.
                if (cancelRequested) {
                    temp.delete();
                    sendBroadcast(result("CANCELLED", fromUri));
                    return;
                }
                // The rename happens only after a complete, uncancelled read, so this code never
                // leaves a partial file at TO_PATH.
                if (!temp.renameTo(new File(toPath))) {
                    throw new IOException("Cannot rename " + temp + " to " + toPath);
                }
            } catch (IOException e) {
                temp.delete();
                result = result("ERROR", fromUri);
                result.putExtra("com.zentedor.aghaniclassic.extra.ERROR_MESSAGE", e.toString());
                sendBroadcast(result);
                return;
            } finally {
                // Runs on every exit, the returns included, so a later CANCEL cannot match a
                // finished download.
                downloadingUri = null;
            }
        }
        // Reached after a successful rename or when the existing file was kept; AUTOPLAY is passed
        // through unchanged from the request.
        result = result("DOWNLOADED", fromUri);
        result.putExtra("com.zentedor.aghaniclassic.extra.TO_PATH", toPath);
        result.putExtra("com.zentedor.aghaniclassic.extra.AUTOPLAY", autoplay);
        sendBroadcast(result);
    }

    /**
     * Every broadcast carries FROM_URI and the DEFAULT category, so receivers filter on the action
     * and match on the URI.
     */
    private static Intent result(String broadcast, String fromUri) {
        Intent i = new Intent("com.zentedor.aghaniclassic.FileDownloader.broadcast." + broadcast);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.zentedor.aghaniclassic.extra.FROM_URI", fromUri);
        return i;
    }
}
