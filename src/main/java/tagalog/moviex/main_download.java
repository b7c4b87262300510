/*
 * Keeps a download queue in static state shared by every screen. It is saved by Java serialization
 * to the app's files directory after each change and loaded once per application context. The
 * screen adds a download from its launching intent, then startNext asks ResumableDownloadService
 * for the first eligible entry. Service broadcasts update the running id and the entry's progress,
 * error or completion, and they refresh the screen that is shown. Pause, resume and cancel change
 * the entry and message the service only when it concerns the running download.
 */
package tagalog.moviex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The download manager: a queue of downloads run one at a time by ResumableDownloadService, and
 * the files that finished. The queue is kept in the app's files, so it outlives the screen.
 */
public class main_download extends AppCompatActivity {

    private static final String QUEUE_FILE = "download_queue.ser";

    /*
     * The queue, the download the service last reported as running (it runs one at a time) and
     * the receiver of its events belong to the app, not to a screen: a download that ends while
     * no screen is open still leaves the queue, and the next one starts.
     */
    private static final List<DownloadModel> queue = new ArrayList<>();
    /**
     * Set by a running UPDATE and cleared by an ending event for the same id; while it is
     * non-null, startNext and resumeDownload start nothing.
     */
    private static String runningId;
    /**
     * The application context the receiver is registered on, compared by identity so listen does
     * its setup once for it.
     */
    private static Context listeningTo;
    /**
     * The screen now created, or null; static event handling refreshes its lists through it, and
     * onDestroy clears it only if it still points at the screen being destroyed.
     */
    private static main_download shown;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServiceEvent(context, intent);
        }
    };

    /**
     * Refilled in place by refreshCompleted, so the adapter keeps holding the same list.
     */
    private final List<File> completedFiles = new ArrayList<>();
    private PendingDownloadsAdapter pendingAdapter;
    private CompletedDownloadsAdapter completedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_download);

        // Listening first loads the saved queue, so the list below and addDownload see it before
        // anything is appended.
        listen(getApplicationContext());
        shown = this;
        pendingAdapter = new PendingDownloadsAdapter(queue);
        RecyclerView rvPending = findViewById(R.id.rvPendingDownloads);
        rvPending.setLayoutManager(new LinearLayoutManager(this));
        rvPending.setAdapter(pendingAdapter);

        completedAdapter = new CompletedDownloadsAdapter(this, completedFiles);
        RecyclerView rvCompleted = findViewById(R.id.rvCompletedDownloads);
        rvCompleted.setLayoutManager(new LinearLayoutManager(this));
        rvCompleted.setAdapter(completedAdapter);
        refreshCompleted();

        EditText etSearch = findViewById(R.id.etSearchDownloads);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                completedAdapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The new entry is appended before startNext, so it can be picked when no earlier entry
        // waits and nothing runs.
        addDownload(getIntent());
        startNext(this);
    }

    /** Once for each application: it starts from the saved queue and follows the service. */
    private static void listen(Context app) {
        if (app == listeningTo) return;
        listeningTo = app;
        // The in-memory queue is discarded and rebuilt from the saved file.
        runningId = null;
        queue.clear();
        loadQueue(app);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ResumableDownloadService.ACTION_UPDATE);
        filter.addAction(ResumableDownloadService.ACTION_FINISHED);
        filter.addAction(ResumableDownloadService.ACTION_ERROR);
        // Only broadcasts from senders holding the permission this constant names are delivered;
        // the null scheduler runs onReceive on the main thread, where the adapters can be touched.
        String permission = Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION;
        // The overload with a flag exists from API 33; older versions use the call without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter, permission, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addDownload(intent);
        startNext(this);
    }

    @Override
    protected void onDestroy() {
        if (shown == this) shown = null;
        super.onDestroy();
    }

    private void addDownload(Intent intent) {
        String url = intent.getStringExtra("download_url");
        // A missing or blank link adds nothing; the name extra may be null.
        if (url == null || url.trim().isEmpty()) return;
        // Each entry gets a random id, which service events carry back to find it, and the trimmed
        // link.
        queue.add(new DownloadModel(UUID.randomUUID().toString(), intent.getStringExtra("download_name"),
                url.trim(), downloadDirectory(this).getAbsolutePath(), 0, 0));
        // Handled once: a recreated screen must not queue the same link again.
        intent.removeExtra("download_url");
        saveQueue(this);
        pendingAdapter.notifyItemInserted(queue.size() - 1);
    }

    /** Starts the first download that waits; the service ignores it while another one runs. */
    private static void startNext(Context context) {
        // One download at a time: while one runs, the next waits for its end event.
        if (runningId != null) return;
        for (DownloadModel model : queue) {
            // Paused entries and entries with an error are skipped; resumeDownload clears both.
            if (!model.isPaused() && model.getErrorMessage().isEmpty()) {
                context.startService(serviceIntent(context, ResumableDownloadService.ACTION_START, model));
                return;
            }
        }
    }

    /**
     * ended is true for FINISHED, for ERROR and for a paused UPDATE. Example: an UPDATE without
     * paused for id A sets runningId to A, and a later FINISHED for A clears it and starts the
     * next after a second. An ending event for another id leaves runningId as it is.
     */
    private static void onServiceEvent(Context context, Intent intent) {
        String id = intent.getStringExtra(ResumableDownloadService.EXTRA_ID);
        String action = intent.getAction();
        boolean paused = intent.getBooleanExtra("paused", false);
        boolean ended = !ResumableDownloadService.ACTION_UPDATE.equals(action) || paused;
        if (ended && id != null && id.equals(runningId)) {
            runningId = null;
            // The service stops itself after this event; the next start waits for that.
            new Handler(Looper.getMainLooper()).postDelayed(() -> startNext(context), 1000);
        } else if (!ended) {
            runningId = id;
        }

        // An id that is no longer queued, such as a cancelled download, stops here after the
        // running state is handled.
        DownloadModel model = find(id);
        if (model == null) return;
        if (ResumableDownloadService.ACTION_FINISHED.equals(action)) {
            // The shown screen re-reads the directory for its completed list.
            queue.remove(model);
            if (shown != null) shown.refreshCompleted();
        } else if (ResumableDownloadService.ACTION_ERROR.equals(action)) {
            // Kept on the entry, so startNext skips it until resumeDownload clears it.
            model.setErrorMessage(intent.getStringExtra(ResumableDownloadService.EXTRA_ERROR));
        } else {
            model.setFileName(intent.getStringExtra(ResumableDownloadService.EXTRA_NAME));
            model.setFilePath(intent.getStringExtra(ResumableDownloadService.EXTRA_PATH));
            model.setDownloadedBytes(intent.getLongExtra(ResumableDownloadService.EXTRA_DOWNLOADED, 0));
            model.setTotalBytes(intent.getLongExtra(ResumableDownloadService.EXTRA_TOTAL, 0));
            model.setPaused(paused);
            updateChunks(model);
        }
        saveQueue(context);
        if (shown != null) shown.pendingAdapter.notifyDataSetChanged();
    }

    /** Each of the four bars shows how much of one quarter of the file is in. */
    private static void updateChunks(DownloadModel model) {
        // Quarter k spans total*k/4 to total*(k+1)/4, so the sizes sum to total. Example: total 10
        // gives sizes 2, 3, 2, 3, and with 4 bytes in, the bars read 100, 66, 0, 0. A total of 0
        // or less shows all zero, and an empty quarter, as when total is under 4, shows 100.
        long total = model.getTotalBytes();
        for (int chunk = 0; chunk < 4; chunk++) {
            if (total <= 0) {
                model.setChunkProgress(chunk, 0);
                continue;
            }
            long start = total * chunk / 4;
            long size = total * (chunk + 1) / 4 - start;
            long done = Math.max(0, model.getDownloadedBytes() - start);
            model.setChunkProgress(chunk, size <= 0 ? 100 : (int) Math.min(100, done * 100 / size));
        }
    }

    public static void pauseDownload(Context context, DownloadModel model) {
        // Marked paused before anything else, so startNext skips it; PAUSE goes to the service
        // only when this entry is the one running.
        model.setPaused(true);
        if (model.getId().equals(runningId)) {
            context.startService(new Intent(context, ResumableDownloadService.class)
                    .setAction(ResumableDownloadService.ACTION_PAUSE));
        }
        saveQueue(context);
    }

    public static void resumeDownload(Context context, DownloadModel model) {
        // The paused and error flags are cleared and saved first; if another download runs, this
        // one waits and startNext picks it when that one ends.
        model.setPaused(false);
        model.setErrorMessage("");
        saveQueue(context);
        if (runningId == null) {
            context.startService(serviceIntent(context, ResumableDownloadService.ACTION_RESUME, model));
        }
    }

    public static void cancelDownload(Context context, DownloadModel model) {
        // CANCEL is sent only for the running entry; its later events find no entry once it is
        // removed here.
        if (model.getId().equals(runningId)) {
            context.startService(new Intent(context, ResumableDownloadService.class)
                    .setAction(ResumableDownloadService.ACTION_CANCEL));
        }
        String path = model.getFilePath();
        // Only a .part path is deleted, so a finished file is left on disk.
        if (path != null && path.endsWith(".part")) new File(path).delete();
        queue.remove(model);
        saveQueue(context);
        if (shown != null) shown.pendingAdapter.notifyDataSetChanged();
    }

    /**
     * The service's START and RESUME need the same extras. A download that has begun keeps its
     * part file's name, so it goes on where it stopped.
     */
    private static Intent serviceIntent(Context context, String action, DownloadModel model) {
        // Example: the file path ".../movie.mp4.part" gives the name "movie.mp4", naming the same
        // part file the service wrote before; an entry with no .part path keeps its stored name,
        // which may be null.
        String name = model.getFileName();
        String path = model.getFilePath();
        if (path != null && path.endsWith(".part")) {
            name = new File(path.substring(0, path.length() - ".part".length())).getName();
        }
        return new Intent(context, ResumableDownloadService.class)
                .setAction(action)
                .putExtra(ResumableDownloadService.EXTRA_ID, model.getId())
                .putExtra(ResumableDownloadService.EXTRA_URL, model.getDownloadUrl())
                .putExtra(ResumableDownloadService.EXTRA_NAME, name)
                .putExtra(ResumableDownloadService.EXTRA_REQUESTED_NAME, name)
                .putExtra(ResumableDownloadService.EXTRA_PATH, downloadDirectory(context).getAbsolutePath());
    }

    static File downloadDirectory(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Linear search by id; returns null when no entry matches or id is null.
     */
    private static DownloadModel find(String id) {
        for (DownloadModel model : queue) {
            if (model.getId().equals(id)) return model;
        }
        return null;
    }

    private void refreshCompleted() {
        completedFiles.clear();
        // Part files are left out; a missing directory gives null and so an empty list.
        File[] files = downloadDirectory(this).listFiles(file -> file.isFile() && !file.getName().endsWith(".part"));
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            completedFiles.addAll(Arrays.asList(files));
        }
        completedAdapter.refresh();
    }

    @SuppressWarnings("unchecked")
    private static void loadQueue(Context context) {
        File file = new File(context.getFilesDir(), QUEUE_FILE);
        if (!file.exists()) return;
        // Reads back the list saveQueue wrote and appends it to the cleared queue.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            queue.addAll((List<DownloadModel>) in.readObject());
        } catch (Exception e) {
            // An unreadable queue starts empty.
            file.delete();
        }
    }

    private static void saveQueue(Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), QUEUE_FILE)))) {
            // A copy of the queue replaces the whole file; a failed write is only logged, and the
            // queue in memory stays as it is.
            out.writeObject(new ArrayList<>(queue));
        } catch (Exception e) {
            android.util.Log.w("main_download", "Cannot save the download queue", e);
        }
    }
}
