/*
 * Tests main_download and ResumableDownloadService together under Robolectric, with Served acting
 * as the server for a 300,000-byte random file. The run method collects the services the app
 * starts, feeds them their commands, and advances main-looper time until a condition holds. Gates
 * let a transfer get part of the way and then hold it. That lets a test act mid-download: queue
 * another download, pause, close the screen, or remove the download. The checks cover saved names,
 * one-at-a-time order, resuming by byte range, the .part file, HTTP errors, and opening completed
 * files by their type.
 */
package tagalog.moviex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The address's own file name is not used for saving; each test passes its own display name
     * instead.
     */
    private static final String URL = "https://files.example/movies/luna.mp4";

    private Application app;
    private File folder;
    /**
     * Filled from a Random seeded with 7, so every run serves the same bytes. At 300,000 bytes,
     * half and quarter progress points can be observed.
     */
    private byte[] source;
    /**
     * The single live service. run replaces it only after it has stopped itself, the way a fresh
     * start from the system would.
     */
    private ServiceController<ResumableDownloadService> service;
    /**
     * Keeps growing across every command, so each command reaches the service with a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        Served.reset();
        app = RuntimeEnvironment.getApplication();
        folder = main_download.downloadDirectory(app);
        source = new byte[300_000];
        new Random(7).nextBytes(source);
        Served.serve(URL, source);
        // Registers the mp4 to video/mp4 mapping in Robolectric's MIME map, so the code can map
        // between the extension and the type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    /** Hands what the app starts to the download service, as the system does, while time passes. */
    private void run(BooleanSupplier done) {
        // Each poll first drains every started-service intent, then advances the main looper by
        // 300 ms, so service work and UI updates both move before the condition is tested.
        Served.await(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The first start, or a start that arrives after the service stopped itself, gets
                // a newly created service, as the system would provide.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(ResumableDownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return done.getAsBoolean();
        });
    }

    /**
     * setup brings the screen all the way to resumed and visible, so its lists are bound and can
     * be read at once.
     */
    private ActivityController<main_download> open(Intent intent) {
        return Robolectric.buildActivity(main_download.class, intent).setup();
    }

    /**
     * These are the two extras main_download reads to queue a download.
     */
    private static Intent link(String url, String name) {
        return new Intent().putExtra("download_url", url).putExtra("download_name", name);
    }

    private static RecyclerView list(ActivityController<main_download> screen, int id) {
        return screen.get().findViewById(id);
    }

    /**
     * Reads the stats line of the first pending row, where progress, Paused and error messages
     * appear.
     */
    private static String stats(ActivityController<main_download> screen) {
        View row = Served.row(list(screen, R.id.rvPendingDownloads), 0);
        return ((TextView) row.findViewById(R.id.tvDownloadStats)).getText().toString();
    }

    /**
     * While a download is unfinished, it is written under its final name plus .part in the
     * download folder.
     */
    private File part() {
        return new File(folder, "Heneral Luna.mp4.part");
    }

    @Test
    public void aServedFileDownloadsWholeWithItsNameAndIsListedAsCompleted() throws Exception {
        // The requested name carries no extension, and the saved file gains .mp4.
        ActivityController<main_download> screen = open(link(URL, "Heneral Luna"));
        RecyclerView completed = list(screen, R.id.rvCompletedDownloads);
        run(() -> completed.getAdapter().getItemCount() == 1);

        // A finished download leaves the pending list entirely.
        assertEquals(0, list(screen, R.id.rvPendingDownloads).getAdapter().getItemCount());
        TextView name = Served.row(completed, 0).findViewById(R.id.tvCompletedFileName);
        assertEquals("Heneral Luna.mp4", name.getText().toString());
        assertArrayEquals(source, Files.readAllBytes(new File(folder, "Heneral Luna.mp4").toPath()));
    }

    @Test
    public void queuedDownloadsRunOneAtATime() throws Exception {
        String other = "https://files.example/movies/anak.mp4";
        Served.serve(other, new byte[]{4, 5, 6});
        CountDownLatch gate = Served.gate(URL);
        ActivityController<main_download> screen = open(link(URL, "Heneral Luna"));
        // Waiting until at least half of the first file is written ensures it is running when the
        // second link arrives.
        run(() -> part().length() >= source.length / 2);
        // newIntent feeds the second link to the same open screen.
        screen.newIntent(link(other, "Anak"));
        run(() -> list(screen, R.id.rvPendingDownloads).getAdapter().getItemCount() == 2);
        // Both are pending, yet the second file has not been written: it waits behind the first
        // rather than running alongside it.
        assertFalse(new File(folder, "Anak.mp4").exists());

        // Releasing the gate lets the first finish, and the queue then starts the second.
        gate.countDown();
        run(() -> list(screen, R.id.rvCompletedDownloads).getAdapter().getItemCount() == 2);
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(new File(folder, "Anak.mp4").toPath()));
    }

    @Test
    public void aDownloadThatEndsWhileTheScreenIsClosedLetsTheNextOneRun() throws Exception {
        String other = "https://files.example/movies/anak.mp4";
        Served.serve(other, new byte[]{4, 5, 6});
        CountDownLatch gate = Served.gate(URL);
        ActivityController<main_download> screen = open(link(URL, "Heneral Luna"));
        run(() -> part().length() >= source.length / 2);
        // The screen is closed while the first download is still held, so that download ends with
        // no screen to report to.
        screen.pause().stop().destroy();
        gate.countDown();
        // The service stops itself once its work is done, and run starts a new one for the next
        // link.
        run(() -> shadowOf(service.get()).isStoppedBySelf());

        ActivityController<main_download> again = open(link(other, "Anak"));
        // Two completed files: the one that finished while the screen was closed, plus the new
        // one.
        run(() -> list(again, R.id.rvCompletedDownloads).getAdapter().getItemCount() == 2);
        assertEquals(0, list(again, R.id.rvPendingDownloads).getAdapter().getItemCount());
        assertArrayEquals(source, Files.readAllBytes(new File(folder, "Heneral Luna.mp4").toPath()));
    }

    @Test
    public void aPausedDownloadIsKeptAndResumesToTheWholeFile() throws Exception {
        CountDownLatch gate = Served.gate(URL);
        ActivityController<main_download> screen = open(link(URL, "Heneral Luna"));
        // Also waits for a stats line saying Downloaded, so the row has drawn its progress before
        // the pause.
        run(() -> part().length() >= source.length / 2 && stats(screen).contains("Downloaded"));

        Served.row(list(screen, R.id.rvPendingDownloads), 0).findViewById(R.id.btnPauseResume).performClick();
        run(() -> stats(screen).contains("Paused"));
        // The gate opens only after the pause, and the part file still holds less than the whole
        // file.
        gate.countDown();
        long kept = part().length();
        assertTrue(kept < source.length);
        // Each bar is a quarter of the file: two are full, the last has nothing yet.
        View row = Served.row(list(screen, R.id.rvPendingDownloads), 0);
        // With 300,000 bytes split into quarters of 75,000, at least 150,000 kept fills the second
        // bar. Kept below 225,000 leaves the fourth bar at 0.
        assertEquals(100, ((ProgressBar) row.findViewById(R.id.pbChunk2)).getProgress());
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.pbChunk4)).getProgress());

        // The queue outlives the screen.
        screen.pause().stop().destroy();
        // With no link in the intent, the screen shows only the saved queue, still marked Paused.
        ActivityController<main_download> again = open(new Intent());
        assertTrue(stats(again).contains("Paused"));
        Served.row(list(again, R.id.rvPendingDownloads), 0).findViewById(R.id.btnPauseResume).performClick();
        run(() -> list(again, R.id.rvCompletedDownloads).getAdapter().getItemCount() == 1);

        // The resume asked only for what the part file lacked.
        assertTrue(Served.requests.contains("files.example/movies/luna.mp4 bytes=" + kept + "-"));
        // After completion the part file is gone, and the final file matches the source byte for
        // byte.
        assertFalse(part().exists());
        assertArrayEquals(source, Files.readAllBytes(new File(folder, "Heneral Luna.mp4").toPath()));
    }

    @Test
    public void aResumeThatComesWhileThePausedDownloadEndsIsKept() throws Exception {
        CountDownLatch gate = Served.gate(URL);
        // Drives the service directly, with no screen involved, giving the id, address, name and
        // folder the service reads.
        Intent start = new Intent(app, ResumableDownloadService.class).setAction(ResumableDownloadService.ACTION_START)
                .putExtra(ResumableDownloadService.EXTRA_ID, "luna").putExtra(ResumableDownloadService.EXTRA_URL, URL)
                .putExtra(ResumableDownloadService.EXTRA_REQUESTED_NAME, "Heneral Luna").putExtra(ResumableDownloadService.EXTRA_PATH, folder.getPath());
        service = Robolectric.buildService(ResumableDownloadService.class, start).create().startCommand(0, 1);
        run(() -> part().length() >= source.length / 2);
        // The pause and the resume are sent back to back while the transfer is still held. The
        // resume therefore lands while the paused transfer is still ending, and it must not be
        // lost.
        service.withIntent(new Intent(ResumableDownloadService.ACTION_PAUSE)).startCommand(0, 2);
        service.withIntent(new Intent(start).setAction(ResumableDownloadService.ACTION_RESUME)).startCommand(0, 3);
        gate.countDown();
        File done = new File(folder, "Heneral Luna.mp4");
        run(done::exists);
        assertArrayEquals(source, Files.readAllBytes(done.toPath()));
    }

    @Test
    public void removingADownloadDeletesItsPartialFileAndItsRow() {
        CountDownLatch gate = Served.gate(URL);
        ActivityController<main_download> screen = open(link(URL, "Heneral Luna"));
        run(() -> part().length() >= source.length / 2 && stats(screen).contains("Downloaded"));

        Served.row(list(screen, R.id.rvPendingDownloads), 0).findViewById(R.id.btnRemoveDownload).performClick();
        // Removal asks for confirmation; clicking the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With its only download removed, the service stops itself.
        run(() -> service != null && shadowOf(service.get()).isStoppedBySelf());
        // The gate opens only after removal, and the part file must still be absent afterward.
        gate.countDown();

        // The removed download appears in neither list.
        assertEquals(0, list(screen, R.id.rvPendingDownloads).getAdapter().getItemCount());
        assertFalse(part().exists());
        assertEquals(0, list(screen, R.id.rvCompletedDownloads).getAdapter().getItemCount());
    }

    @Test
    public void anHttpErrorShowsOnItsRow() {
        // Served answers the address with a 404 status.
        Served.fail(URL, 404);
        ActivityController<main_download> screen = open(link(URL, "Heneral Luna"));
        // The status code appears in the row's stats line rather than as a separate message.
        run(() -> stats(screen).contains("Server returned HTTP 404"));
    }

    @Test
    public void completedFilesAreSearchedAndOpenedByTheirKind() throws Exception {
        // Four files, but the .part one is unfinished and stays out of the completed list, leaving
        // 3.
        for (String name : new String[]{"movie.mp4", "song.mp3", "notes.pdf", "next.mp4.part"}) {
            Files.write(new File(folder, name).toPath(), new byte[]{1, 2, 3});
        }
        ActivityController<main_download> screen = open(new Intent());
        RecyclerView completed = list(screen, R.id.rvCompletedDownloads);
        assertEquals(3, completed.getAdapter().getItemCount());

        EditText search = screen.get().findViewById(R.id.etSearchDownloads);
        // The upper-case query still matches the mp3 file, so the filter ignores case.
        search.setText("SONG");
        assertEquals(1, completed.getAdapter().getItemCount());
        Served.row(completed, 0).performClick();
        Intent song = Served.nextStarted();
        // An mp3 opens in mp3player, with the file's path passed as the url extra.
        assertEquals(mp3player.class.getName(), song.getComponent().getClassName());
        assertEquals(new File(folder, "song.mp3").getPath(), song.getStringExtra("url"));

        search.setText("movie");
        Served.row(completed, 0).performClick();
        // An mp4 opens in exoplay.
        assertEquals(exoplay.class.getName(), Served.nextStarted().getComponent().getClassName());

        search.setText("notes");
        Served.row(completed, 0).performClick();
        Intent chooser = Served.nextStarted();
        // Any other type goes to a chooser that wraps a view intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The first 33 characters are the content scheme plus the app's provider authority, so the
        // file is shared through a content URI rather than a file path.
        assertEquals("content://tagalog.moviex.provider", view.getData().toString().substring(0, 33));
    }
}
