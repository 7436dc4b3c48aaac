/*
 * Downloads one URI per queued intent to a file or directory and reports the DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR and CANCELLED stages as local broadcasts that carry the request's
 * own extras. onStartCommand runs before each intent is queued and handles CANCEL actions, either
 * by flagging the running download or by recording the URI in cancelledUris. onHandleIntent takes
 * requests one at a time on the worker thread, reads their extras and calls downloadFile, which
 * holds a Wi-Fi lock while FileFetcher.fetch reports to a ProgressReporter. The volatile fields
 * fromUri, timestamp, cancelled and reporter are shared between those two paths, so a cancel
 * reaches the running fetch through the value that onProgress returns.
 */
package com.mivorio.dev651113.app788390;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when either argument is null or when fetch throws an IOException, in which case
     * ERROR has already been broadcast. Otherwise it returns the resolved destination file. A
     * missing filename throws IllegalArgumentException out to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File destinationFile = new File(toPath);
        // Example: toPath is an existing directory and the URI ends in /report.pdf, so
        // guessFileName gives report.pdf and the target becomes that directory plus report.pdf.
        if (destinationFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, guessedFilename);
        }
        // An existing file is returned without fetching and without a DOWNLOADING broadcast, but
        // onHandleIntent still sends DOWNLOADED for it.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        // The lock is not reference counted, so the single release in finally frees it. A failed
        // acquire is only logged, and the download goes ahead without the lock.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        File finalFile = null;
        try {
            String absToPath = destinationFile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The request's extras are copied first, so the FROM_URI and TO_PATH put
                // afterwards override them, and TO_PATH becomes the resolved absolute path.
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.mivorio.dev651113.app788390.extra.TO_PATH", absToPath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in the field so that onStartCommand and onDestroy can flag this download
            // while fetch is running on the worker thread.
            reporter = new ProgressReporter(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, reporter);

            finalFile = destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Because of the finally block, the lock is released even when fetch throws something
            // other than an IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return finalFile;
    }

    /**
     * TIMESTAMP extra of the current request, 0 when absent. onStartCommand compares it with a
     * cancel's timestamp.
     */
    private volatile long timestamp;
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.CANCELLED");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            iBroadcast.putExtras(intent.getExtras());
        }
        iBroadcast.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.ERROR");
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            iBroadcast.putExtras(intent.getExtras());
        }
        iBroadcast.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
        iBroadcast.putExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(iBroadcast);
    }

    /**
     * Set by a matching cancel or by onDestroy. It is reset when each request starts, so a cancel
     * aimed at one request does not carry over to the next.
     */
    private volatile boolean cancelled;
    /**
     * URI of the current request. It is not cleared when the request ends, so a matching CANCEL
     * that arrives between requests only sets cancelled, and the next request then resets it.
     */
    private volatile String fromUri;
    // URIs cancelled while queued: added in onStartCommand, skipped and removed by onHandleIntent.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Assigned in onCreate; every broadcast helper relies on it being set.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each download that reaches fetch; it remains null until the first download does.
     */
    volatile ProgressReporter reporter;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active reporter, so a fetch in progress sees the cancel
        // on its next onProgress call.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL, handled in onStartCommand, is queued here too by super.onStartCommand.
        if ("com.mivorio.dev651113.app788390.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
        // remove returns true only when the URI was marked, and consumes the mark. Marks are kept
        // in a set, so repeated cancels of one queued URI skip only its next request.
        if (cancelledUris.remove(fromUri)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Recorded only after the skip check, so a skipped request leaves the previous timestamp
        // in place.
        timestamp = intent.getLongExtra("com.mivorio.dev651113.app788390.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev651113.app788390.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.OVERWRITE", true);

        // downloadFile would silently return null here; this check sends ERROR instead.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel check runs whatever the result, so a cancel wins over DOWNLOADED, and after
        // an IOException both ERROR and CANCELLED are sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means the fetch failed and ERROR was already sent. A non-null result may also
        // be an existing file kept because overwrite was false.
        if (outputFile != null) {

            String absToPath = outputFile.getAbsolutePath();

            // Send broadcast receipt to indicate the file was downloaded
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.mivorio.dev651113.app788390.extra.TO_PATH", absToPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev651113.app788390.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev651113.app788390.extra.TIMESTAMP", 0);
                // A zero on either side skips the check. Example: the running request has 1000 and
                // the cancel has 900, so the cancel fails the check, falls to the else branch and
                // marks the URI for its next queued request instead.
                boolean timestampOk = (cancelTimestamp == 0  || timestamp == 0  || cancelTimestamp >= timestamp);

                // A null URI cancels whatever is running. An empty URI never matches. Any other URI
                // is marked, so its request is skipped when its turn comes. The worker broadcasts
                // CANCELLED once the download has stopped.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                } else {
                    cancelledUris.add(cancelUri);
                }
            }
        }
        // The super call queues every intent, including CANCEL, and returns the base class's
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    final private class ProgressReporter implements FileFetcher.ProgressListener {

        private String fromUri;
        /**
         * Stays 0 if the fetcher never calls setTotalBytes, in which case getBufferSize uses its
         * floor.
         */
        private long totalBytes;
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressReporter(String uri, Intent sourceIntent) {
            this.fromUri = uri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getBufferSize() {
            // Takes 5% of the total, with a floor of 2 MiB. Example: 100 MiB gives 5 MiB, while 10
            // MiB gives 0.5 MiB, so 2097152 is used. Above about 40 GiB, the cast to int saturates
            // at Integer.MAX_VALUE.
            return (int)Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        // Returns true if the operation has been cancelled
        @Override
        public boolean onProgress(long progressBytes) {

            // Once cancelled, no further PROGRESS broadcasts are sent, though the flag is still
            // returned to the fetcher.
            if (!cancelled) {

                Intent iBroadcast = new Intent();
                iBroadcast.setAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.PROGRESS");
                iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    iBroadcast.putExtras(sourceIntent.getExtras());
                }
                iBroadcast.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
                iBroadcast.putExtra("com.mivorio.dev651113.app788390.extra.PROGRESS_BYTES", progressBytes);
                iBroadcast.putExtra("com.mivorio.dev651113.app788390.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(iBroadcast);
            }

            // Return whether the process is cancelled
            return cancelled;
        }
    }
}
