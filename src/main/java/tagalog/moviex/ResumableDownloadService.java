/*
 * Runs one HTTP download at a time as a foreground Android service, writing into a ".part" file
 * that is renamed to the final name once complete and resumed with a Range request when it already
 * holds bytes. onStartCommand turns START, PAUSE, RESUME and CANCEL intents into volatile flags
 * that a worker thread checks between reads; PAUSE and CANCEL also disconnect the live connection
 * so that a blocked read fails. The worker first probes the URL for a name and extension, then
 * streams the body, throttling progress broadcasts and notifications, and ends with an UPDATE,
 * FINISHED or ERROR broadcast limited to this package. The worker's end and command handling share
 * the service lock, which decides whether a parked START or RESUME starts a new worker or the
 * service stops.
 */
package tagalog.moviex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.UUID;

public class ResumableDownloadService extends Service {
    /**
     * Commands read by onStartCommand; an intent with any other action only records its start id
     * and is otherwise ignored.
     */
    public static final String ACTION_START = "tagalog.moviex.DOWNLOAD_START";
    public static final String ACTION_PAUSE = "tagalog.moviex.DOWNLOAD_PAUSE";
    public static final String ACTION_RESUME = "tagalog.moviex.DOWNLOAD_RESUME";
    public static final String ACTION_CANCEL = "tagalog.moviex.DOWNLOAD_CANCEL";

    /**
     * Broadcasts sent only to this app's package through setPackage; UPDATE also carries a boolean
     * extra named "paused", which has no constant here.
     */
    public static final String ACTION_UPDATE = "tagalog.moviex.DOWNLOAD_UPDATE";
    public static final String ACTION_FINISHED = "tagalog.moviex.DOWNLOAD_FINISHED";
    public static final String ACTION_ERROR = "tagalog.moviex.DOWNLOAD_ERROR";

    /**
     * Keys shared by incoming commands and outgoing broadcasts; EXTRA_REQUESTED_NAME is read only
     * from commands and, when not blank, wins over any name the server supplies.
     */
    public static final String EXTRA_ID = "download_id";
    public static final String EXTRA_URL = "download_url";
    public static final String EXTRA_NAME = "download_name";
    public static final String EXTRA_REQUESTED_NAME = "requested_name";
    public static final String EXTRA_PATH = "download_path";
    public static final String EXTRA_DOWNLOADED = "downloaded";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_ERROR = "error";

    private static final String CHANNEL_ID = "file_downloads";
    /**
     * The foreground notification and every progress update use this one id, so each update
     * replaces the shown notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 7311;

    /**
     * Written by onStartCommand on the main thread and polled by the worker without the lock, so
     * they must stay volatile to be seen between reads.
     */
    private volatile boolean pauseRequested = false;
    private volatile boolean cancelRequested = false;
    /**
     * True from startWorker until the worker's finally block clears it under the lock; it keeps at
     * most one worker running.
     */
    private volatile boolean running = false;
    private Thread workerThread;
    /**
     * Volatile so closeConnection on the main thread sees the connection the worker opened and can
     * disconnect it mid-read.
     */
    private volatile HttpURLConnection connection;
    /**
     * The id of the last command handled, and a START or RESUME that came while a paused or
     * cancelled worker was still ending. Both are used under this service's lock.
     */
    private int lastStartId;
    private Intent pendingStart;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    /**
     * Synchronized with a worker's end, so a command is handled either before it (and a START or
     * RESUME is then kept for the ending worker to start) or after it, when the worker's stopSelf
     * named an older id and so stops no service that is in use.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent == null) {
            // A null intent carries nothing to act on, so the service asks to stop.
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // A worker that is ending after pause or cancel still has running set, so starting now
        // would be refused; the intent is parked and the worker's finally block starts it after
        // clearing both flags. A later START or RESUME replaces an earlier parked one.
        if ((ACTION_RESUME.equals(action) || ACTION_START.equals(action)) && running && (pauseRequested || cancelRequested)) {
            pendingStart = intent;
            return START_NOT_STICKY;
        }

        if (ACTION_PAUSE.equals(action)) {
            pauseRequested = true;
            // Disconnecting breaks a blocking read with an exception; the worker's catch block
            // sees pauseRequested and reports a pause, not an error.
            closeConnection();
            return START_NOT_STICKY;
        }

        if (ACTION_CANCEL.equals(action)) {
            cancelRequested = true;
            // Pause is checked before cancel both in the read loop and in the catch block, so it
            // must be cleared for the cancel branch to be taken.
            pauseRequested = false;
            closeConnection();

            // With no worker there is nothing to clean up, so the service stops at once; otherwise
            // the worker deletes the part file and stops the service from its finally block.
            if (!running) {
                stopForeground(true);
                stopSelf();
            }

            return START_NOT_STICKY;
        }

        if (ACTION_RESUME.equals(action)) {
            pauseRequested = false;
            cancelRequested = false;

            // Reaching this with running set means no pause or cancel was pending, so the active
            // download just continues and the intent's extras are not used.
            if (!running) {
                startWorker(intent);
            }

            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            pauseRequested = false;
            cancelRequested = false;

            // A START while a download is active and not pausing is dropped, since only one worker
            // may run.
            if (!running) {
                startWorker(intent);
            }

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Runs with the lock held, called both from onStartCommand and, reentrantly, from the worker's
     * finally block. Without an id or URL it returns before setting running, so when called from
     * that finally block the service then stops.
     */
    private synchronized void startWorker(Intent intent) {
        if (running) return;

        String downloadId = intent.getStringExtra(EXTRA_ID);
        String url = intent.getStringExtra(EXTRA_URL);
        String fileName = intent.getStringExtra(EXTRA_NAME);
        String requestedName = intent.getStringExtra(EXTRA_REQUESTED_NAME);
        String directoryPath = intent.getStringExtra(EXTRA_PATH);

        if (downloadId == null || url == null) {
            return;
        }

        if (fileName == null || fileName.trim().isEmpty()) {
            // Uses the form download_<millis>, which isGenericDownloadName recognises, so a
            // MIME-derived extension gets appended later.
            fileName = "download_" + System.currentTimeMillis();
        }

        if (directoryPath == null || directoryPath.trim().isEmpty()) {
            directoryPath = getDownloadDirectory().getAbsolutePath();
        }

        // Sanitised now because it titles the foreground notification; downloadFile may still pick
        // a different name.
        fileName = sanitizeFileName(fileName);

        final String finalFileName = fileName;

        // Set before the thread starts so a command arriving meanwhile already sees an active
        // worker.
        running = true;

        try {
            // A failure here is swallowed and the download goes on without foreground status.
            startForeground(NOTIFICATION_ID, buildNotification(finalFileName, 0, false));
        } catch (Exception ignored) {}

        final String directory = directoryPath;

        workerThread = new Thread(() -> downloadFile(downloadId, url, finalFileName, directory, requestedName), "Download-" + downloadId);
        workerThread.start();
    }

    /**
     * Picks the final name, resumes or restarts the part file, streams the body and always ends
     * through the finally block that releases running. Every outcome is reported by exactly one
     * path: pause and cancel from the loop or the catch block, success via sendFinished, other
     * failures via sendError.
     */
    private void downloadFile(String id, String urlString, String initialFileName, String directoryPath, String requestedName) {
        String fileName = initialFileName;

        long downloadedBytes = 0;
        long totalBytes = -1;
        boolean success = false;

        File finalFile = null;
        File partFile = null;

        try {
            // A separate probe request made before any naming; on any failure both fields are null
            // and the names below fall back to the initial one.
            RemoteFileInfo remoteInfo = resolveRemoteFileInfo(urlString);

            // Priority: the caller's requested name, then the server's name from
            // Content-Disposition or the URL path, otherwise the name passed in from startWorker.
            if (requestedName != null && !requestedName.trim().isEmpty()) {
                fileName = sanitizeFileName(requestedName);
            } else if (remoteInfo.fileName != null && !remoteInfo.fileName.trim().isEmpty()) {
                fileName = sanitizeFileName(remoteInfo.fileName);
            }

            // With a generic name such as "download_123" and extension ".mp4" the result is
            // "download_123.mp4"; the check below then finds an extension and adds nothing more.
            if (isGenericDownloadName(fileName) && remoteInfo.extension != null) {
                fileName = fileName + remoteInfo.extension;
            }

            // "movie" becomes "movie.mp4" while "movie.mkv" is kept; ".hidden" has its only dot at
            // index 0, so it counts as having no extension.
            if (!hasExtension(fileName) && remoteInfo.extension != null) {
                fileName = fileName + remoteInfo.extension;
            }

            finalFile = new File(directoryPath, sanitizeFileName(fileName));
            partFile = new File(finalFile.getAbsolutePath() + ".part");

            File parent = finalFile.getParentFile();
            // mkdirs can return false when the directory appeared meanwhile, so existence is
            // checked again before failing.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                if (!parent.exists()) {
                    throw new Exception("Cannot create Downloads directory");
                }
            }

            // A non-empty file already holding the name gets a numbered sibling now, so the part
            // file, and any resume from it, follows the new name.
            if (finalFile.exists() && finalFile.length() > 0) {
                finalFile = uniqueFile(finalFile);
                partFile = new File(finalFile.getAbsolutePath() + ".part");
            }
            // Later broadcasts report the name actually written to disk.
            fileName = finalFile.getName();

            // The resume point is the part file's length: 5000000 bytes on disk leads to the
            // header "bytes=5000000-".
            long startByte = partFile.exists() ? partFile.length() : 0;
            downloadedBytes = startByte;

            sendUpdate(id, finalFile.getName(), partFile.getAbsolutePath(), downloadedBytes, totalBytes, false);

            URL url = new URL(urlString);
            // Stored in the field so closeConnection on the main thread can abort this transfer.
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) MovieX Downloader");

            if (startByte > 0) {
                connection.setRequestProperty("Range", "bytes=" + startByte + "-");
            }

            int responseCode = connection.getResponseCode();
            boolean isPartial = responseCode == HttpURLConnection.HTTP_PARTIAL;

            // A 416 with a nonzero start means the requested range begins at or past the end of
            // the content.
            if (responseCode == 416) {
                if (startByte <= 0) {
                    throw new Exception("Server rejected download range (HTTP 416)");
                }

                // The part file already holds the whole content
                totalBytes = startByte;
                connection.disconnect();
                finalFile = renamePartToFinal(partFile, finalFile);

                sendFinished(id, finalFile.getAbsolutePath(), finalFile.getName(), startByte, startByte);
                return;
            }

            // A 200 means the server ignored or was not sent a Range, so the whole body arrives
            // and any partial data is discarded.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                startByte = 0;
                downloadedBytes = 0;
                partFile.delete();

                long contentLength = connection.getContentLengthLong();
                totalBytes = contentLength > 0 ? contentLength : -1;
            } else if (isPartial) {
                // "bytes 5000000-9999999/10000000" gives 10000000; with "*" or no header the total
                // becomes startByte plus Content-Length, such as 5000000 + 5000000.
                totalBytes = parseContentRangeTotal(connection.getHeaderField("Content-Range"));

                if (totalBytes <= 0) {
                    long contentLength = connection.getContentLengthLong();
                    totalBytes = contentLength > 0 ? startByte + contentLength : -1;
                }
            } else {
                // Any other status, including an unfollowed redirect, reaches the catch block and
                // is reported as an error unless a pause or cancel is pending.
                throw new Exception("Server returned HTTP " + responseCode);
            }

            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // Mode "rw" creates a missing file and keeps existing bytes, which the seek below
            // relies on.
            RandomAccessFile output = new RandomAccessFile(partFile, "rw");

            byte[] buffer = new byte[64 * 1024];
            int read;
            long lastProgressTime = 0;

            try {
                // Appending is safe only when the server confirmed a partial response; otherwise
                // truncating keeps a full body from landing after stale bytes.
                if (isPartial && startByte > 0) {
                    output.seek(startByte);
                } else {
                    output.setLength(0);
                    downloadedBytes = 0;
                }

                while (true) {
                    // Flags are checked once per buffer; a read that is blocked is instead ended
                    // by the disconnect in onStartCommand, which throws into the catch block.
                    if (cancelRequested) {
                        output.close();
                        inputStream.close();
                        connection.disconnect();

                        partFile.delete();
                        sendError(id, "Download cancelled");
                        return;
                    }

                    if (pauseRequested) {
                        // Syncing before close makes the part file's length on disk the resume
                        // point for the next Range request.
                        output.getFD().sync();
                        output.close();
                        inputStream.close();
                        connection.disconnect();

                        sendUpdate(id, fileName, partFile.getAbsolutePath(), downloadedBytes, totalBytes, true);
                        return;
                    }

                    read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    output.write(buffer, 0, read);
                    downloadedBytes += read;

                    long now = SystemClock.elapsedRealtime();
                    // Limits progress to about four reports a second; lastProgressTime starts at
                    // 0, so the first chunk is reported at once.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        sendUpdate(id, fileName, partFile.getAbsolutePath(), downloadedBytes, totalBytes, false);
                    }
                }
            } finally {
                try { output.close(); } catch (Exception ignored) {}
                try { inputStream.close(); } catch (Exception ignored) {}
            }

            connection.disconnect();

            // A short stream with a known total fails while the part file is kept, so a later
            // resume can continue from its length.
            if (totalBytes > 0 && downloadedBytes < totalBytes) {
                throw new Exception("Connection ended before the complete file was downloaded");
            }

            // The rename happens only when the file on disk holds exactly the bytes counted in
            // this run plus the resumed start.
            if (partFile.exists() && partFile.length() == downloadedBytes) {
                finalFile = renamePartToFinal(partFile, finalFile);
                success = true;
            }

            if (success) {
                sendFinished(
                        id,
                        finalFile.getAbsolutePath(),
                        finalFile.getName(),
                        downloadedBytes,
                        totalBytes > 0 ? totalBytes : downloadedBytes
                );
            }

        } catch (Exception error) {
            // Pause and cancel usually land here because the disconnect breaks a read; they are
            // checked before the generic error. A paused report uses the part file's length, the
            // point a resume will start from.
            if (pauseRequested) {
                sendUpdate(
                        id,
                        fileName,
                        partFile == null ? "" : partFile.getAbsolutePath(),
                        partFile != null && partFile.exists() ? partFile.length() : downloadedBytes,
                        totalBytes,
                        true
                );
            } else if (cancelRequested) {
                if (partFile != null && partFile.exists()) {
                    partFile.delete();
                }
                sendError(id, "Download cancelled");
            } else {
                sendError(id, error.getMessage() == null ? "Download failed" : error.getMessage());
            }
        } finally {
            // This runs on every exit, including pause. The service then stops unless a START
            // or RESUME came meanwhile, so a resume needs a fresh intent carrying at least
            // EXTRA_ID and EXTRA_URL.
            closeConnection();
            // Held so onStartCommand cannot run between clearing running and deciding whether a
            // parked intent starts a new worker.
            synchronized (this) {
                running = false;
                workerThread = null;
                Intent next = pendingStart;
                pendingStart = null;
                if (next != null) {
                    pauseRequested = false;
                    cancelRequested = false;
                    // A successful startWorker sets running again, which skips the stop below and
                    // keeps the service alive.
                    startWorker(next);
                }
                if (!running) {
                    stopForeground(true);
                    stopSelf(lastStartId);
                }
            }
        }
    }

    private void sendUpdate(String id, String fileName, String path, long downloaded, long total, boolean paused) {
        Intent intent = new Intent(ACTION_UPDATE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_NAME, fileName);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_DOWNLOADED, downloaded);
        intent.putExtra(EXTRA_TOTAL, total);
        intent.putExtra("paused", paused);
        sendBroadcast(intent);

        // 2500000 of 10000000 bytes gives 25; an unknown total of -1 gives 0, which
        // buildNotification shows as an indeterminate bar.
        int progress = total > 0 ? (int) Math.min(100, (downloaded * 100) / total) : 0;

        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification(fileName, progress, paused));
        } catch (Exception ignored) {}
    }

    /**
     * Posts no notification of its own; the progress notification is removed by
     * stopForeground(true) when the worker ends.
     */
    private void sendFinished(String id, String path, String fileName, long downloaded, long total) {
        Intent intent = new Intent(ACTION_FINISHED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_NAME, fileName);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_DOWNLOADED, downloaded);
        intent.putExtra(EXTRA_TOTAL, total);
        sendBroadcast(intent);
    }

    private void sendError(String id, String error) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_ERROR, error);
        sendBroadcast(intent);
    }

    /**
     * Makes a GET asking for only byte 0 so the headers can be read cheaply. Header values are
     * used only for a 200 or 206 response; any other code or any exception yields a RemoteFileInfo
     * with both fields null.
     */
    private RemoteFileInfo resolveRemoteFileInfo(String urlString) {
        HttpURLConnection check = null;

        try {
            URL url = new URL(urlString);
            check = (HttpURLConnection) url.openConnection();
            check.setInstanceFollowRedirects(true);
            check.setConnectTimeout(15000);
            check.setReadTimeout(15000);
            check.setRequestMethod("GET");
            // Request a single byte so only the headers are of interest
            check.setRequestProperty("Range", "bytes=0-0");
            check.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) MovieX Downloader");

            int code = check.getResponseCode();
            String disposition = check.getHeaderField("Content-Disposition");
            String contentType = check.getContentType();

            String fileName = parseContentDisposition(disposition);
            String extension = extensionFromMime(contentType);

            // After the response, getURL gives the address reached after redirects, so
            // ".../files/My%20Movie.mp4" yields "My Movie.mp4"; last segments "uc" and "download"
            // are skipped as not naming the file.
            if ((fileName == null || fileName.isEmpty()) && check.getURL() != null) {
                try {
                    String path = check.getURL().getPath();
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash >= 0) {
                            path = path.substring(slash + 1);
                        }
                        String decoded = decode(path);
                        if (decoded != null && !decoded.isEmpty() && !decoded.equalsIgnoreCase("uc") && !decoded.equalsIgnoreCase("download")) {
                            fileName = decoded;
                        }
                    }
                } catch (Exception ignored) {}
            }

            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                return new RemoteFileInfo(fileName, extension);
            }
        } catch (Exception ignored) {
        } finally {
            if (check != null) {
                try { check.disconnect(); } catch (Exception ignored) {}
            }
        }

        return new RemoteFileInfo(null, null);
    }

    /**
     * Prefers the extended filename* form over plain filename. For example, attachment;
     * filename*=UTF-8''Caf%C3%A9.mp4 yields "Café.mp4". Returns null when neither form gives a
     * non-empty name or parsing throws.
     */
    private static String parseContentDisposition(String value) {
        if (value == null || value.isEmpty()) return null;

        try {
            String lower = value.toLowerCase(Locale.US);

            int star = lower.indexOf("filename*=");
            if (star >= 0) {
                String encoded = value.substring(star + "filename*=".length()).trim();
                int semicolon = encoded.indexOf(';');
                if (semicolon >= 0) encoded = encoded.substring(0, semicolon).trim();
                // Only a UTF-8 charset prefix is removed; any other charset prefix stays part of
                // the value.
                if (encoded.startsWith("UTF-8''") || encoded.startsWith("utf-8''")) {
                    encoded = encoded.substring(7);
                }
                encoded = stripQuotes(encoded);
                encoded = decode(encoded);
                if (!encoded.isEmpty()) return encoded;
            }

            int normal = lower.indexOf("filename=");
            if (normal >= 0) {
                String fileName = value.substring(normal + "filename=".length()).trim();
                int semicolon = fileName.indexOf(';');
                if (semicolon >= 0) fileName = fileName.substring(0, semicolon).trim();
                fileName = stripQuotes(fileName);
                fileName = decode(fileName);
                if (!fileName.isEmpty()) return fileName;
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Strips one matching pair of double or single quotes: "a.mp4" in quotes becomes a.mp4, while
     * 'x with no closing quote is left unchanged. Null becomes "".
     */
    private static String stripQuotes(String value) {
        if (value == null) return "";
        value = value.trim();
        if (value.length() >= 2) {
            if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    private static String extensionFromMime(String contentType) {
        if (contentType == null) return null;

        // Parameters are dropped first, so "video/mp4; codecs=avc1" becomes "video/mp4" and maps
        // to ".mp4"; octet-stream and text/html give no extension.
        String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (mime.isEmpty() || mime.equals("application/octet-stream") || mime.equals("text/html")) {
            return null;
        }

        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (extension == null || extension.isEmpty()) return null;
        return "." + extension;
    }

    /**
     * "a.mp4" is true; "a." and ".mp4" are false because the dot must be neither first nor last.
     */
    private static boolean hasExtension(String fileName) {
        if (fileName == null) return false;
        int dot = fileName.lastIndexOf('.');
        return dot > 0 && dot < fileName.length() - 1;
    }

    /**
     * Recognises the fallback names from startWorker and common placeholder segments; the UUID
     * fallback from sanitizeFileName does not match.
     */
    private static boolean isGenericDownloadName(String fileName) {
        if (fileName == null || fileName.isEmpty()) return true;
        String lower = fileName.toLowerCase(Locale.US);
        return lower.equals("download") || lower.equals("uc") || lower.equals("file") || lower.matches("download_[0-9]+");
    }

    private Notification buildNotification(String fileName, int progress, boolean paused) {
        Intent launchIntent = new Intent(this, main_download.class);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every update;
        // tapping it opens main_download.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, launchIntent, flags);

        String text;
        if (paused) {
            text = "Paused";
        } else if (progress > 0) {
            text = progress + "% downloaded";
        } else {
            text = "Downloading...";
        }

        // A progress of 0 or less shows an indeterminate bar, and the notification is ongoing only
        // while not paused, so a paused one can be dismissed.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(fileName)
                .setContentText(text)
                .setProgress(100, progress, progress <= 0)
                .setOngoing(!paused)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Low importance keeps progress updates silent; calling this on every onCreate with the same
     * id only updates the existing channel.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "File Downloads",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Download progress");

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Falls back to the app-specific Downloads directory when the public one is unavailable.
     */
    private File getDownloadDirectory() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads != null) return downloads;
        return getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Returns the file the data went to, which differs from finalFile when that name is taken. */
    private static File renamePartToFinal(File partFile, File finalFile) throws Exception {
        if (!partFile.exists()) {
            throw new Exception("Partial file does not exist");
        }

        if (finalFile.exists()) {
            finalFile = uniqueFile(finalFile);
        }

        // renameTo fails across file systems, so the bytes are copied and the part file deleted
        // instead.
        if (!partFile.renameTo(finalFile)) {
            byte[] buffer = new byte[64 * 1024];
            int read;

            try (InputStream input = new FileInputStream(partFile); OutputStream output = new FileOutputStream(finalFile)) {
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }

            partFile.delete();
        }
        return finalFile;
    }

    /**
     * "movie.mp4" becomes "movie (1).mp4", then "movie (2).mp4" while those exist;
     * "archive.tar.gz" becomes "archive.tar (1).gz" since only the last dot splits.
     */
    private static File uniqueFile(File file) {
        if (!file.exists()) return file;

        String name = file.getName();
        String base = name;
        String ext = "";

        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }

        File parent = file.getParentFile();
        int index = 1;
        File candidate;

        do {
            candidate = new File(parent, base + " (" + index + ")" + ext);
            index++;
        } while (candidate.exists());

        return candidate;
    }

    /**
     * "bytes 0-0/12345" gives 12345; a "*" total, a missing slash or an unparsable number gives
     * -1.
     */
    private static long parseContentRangeTotal(String value) {
        if (value == null) return -1;

        try {
            int slash = value.lastIndexOf('/');
            if (slash >= 0) {
                String total = value.substring(slash + 1).trim();
                if (!"*".equals(total)) {
                    return Long.parseLong(total);
                }
            }
        } catch (Exception ignored) {}

        return -1;
    }

    /**
     * "a/b:c.mp4" becomes "a_b_c.mp4"; a blank name gets a random download_<uuid> name, and
     * anything longer is cut to 180 characters.
     */
    private static String sanitizeFileName(String name) {
        if (name == null) name = "";

        name = name.trim();

        if (name.isEmpty()) {
            name = "download_" + UUID.randomUUID();
        }

        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        name = name.replaceAll("[\\r\\n]", "_");

        if (name.length() > 180) {
            name = name.substring(0, 180);
        }

        return name;
    }

    /**
     * URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws and the
     * input is returned unchanged.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Called from both the main thread and the worker; disconnecting an already closed connection
     * is harmless and the field is cleared either way.
     */
    private void closeConnection() {
        try {
            if (connection != null) connection.disconnect();
        } catch (Exception ignored) {}
        connection = null;
    }

    @Override
    public void onDestroy() {
        // Any transfer still running is aborted; the worker then ends through its catch and
        // finally blocks.
        closeConnection();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start commands, so binding is refused.
        return null;
    }

    /**
     * Probe result; either field may be null, and extension includes its leading dot.
     */
    private static class RemoteFileInfo {
        String fileName;
        String extension;

        RemoteFileInfo(String fileName, String extension) {
            this.fileName = fileName;
            this.extension = extension;
        }
    }
}
