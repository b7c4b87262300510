/*
 * Robolectric tests of the news tab, fed from a served database of posts. They check that posts
 * are ordered newest first, that each post's img value picks its row layout, and what clicks on
 * tiles, images and links start. They also check that loaded rows appear only through the main
 * thread, and that a dropped or failed download shows the status text, stops the spinner and is
 * not kept. Each test serves, gates or fails DB before openNews builds MainActivity.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static final String DB = "https://cdn.example/announcements/announcement-v2.db";
    /**
     * The schema every test shares. The img column may be empty, hold one URL, or hold a
     * comma-separated list.
     */
    private static final String POSTS = "CREATE TABLE post (id INTEGER, type TEXT, description TEXT, img TEXT, date TEXT)";

    @Before
    public void setUp() throws Exception {
        Served.reset();
    }

    private View openNews() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return Served.fragment(activity, NewsFragment.class).getView();
    }

    @Test
    public void listsPostsNewestFirstWithTheirMediaAndLinks() throws Exception {
        // The ids rise with the dates, so newest first reverses them: list row 0 is id 3 and row 3
        // is id 0.
        Served.serve(DB, Served.sqlite(POSTS,
                "INSERT INTO post VALUES (0, 'Local', 'See /pages/local', '', '2025-12-31')",
                "INSERT INTO post VALUES (1, 'Notice', 'Read https://news.example/notice today', '', '2026-01-01')",
                "INSERT INTO post VALUES (2, 'Photo', 'One picture', 'https://img.example/a.jpg', '2026-01-02')",
                "INSERT INTO post VALUES (3, 'Media', 'Three', 'https://img.example/b.jpg, https://img.example/c.mp4,https://img.example/d.mp3', '2026-01-03')"));
        View news = openNews();
        RecyclerView list = news.findViewById(R.id.rvNewsList);
        Served.await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, news.findViewById(R.id.tvStatus).getVisibility());

        // The three comma-separated URLs, one with a space after its comma, must become three
        // tiles in the scroll container.
        View many = Served.row(list, 0);
        assertEquals("Media", ((TextView) many.findViewById(R.id.tvNewsType)).getText().toString());
        assertEquals(View.VISIBLE, many.findViewById(R.id.scrollImageContainer).getVisibility());
        ViewGroup tiles = many.findViewById(R.id.layoutImageContainer);
        assertEquals(3, tiles.getChildCount());
        // Tiles open by file type: the .mp4 goes to exoplay as VIDEO_URL and the .mp3 to mp3player
        // as url.
        tiles.getChildAt(1).performClick();
        Intent video = Served.nextStarted();
        assertEquals(exoplay.class.getName(), video.getComponent().getClassName());
        assertEquals("https://img.example/c.mp4", video.getStringExtra("VIDEO_URL"));
        tiles.getChildAt(2).performClick();
        Intent audio = Served.nextStarted();
        assertEquals(mp3player.class.getName(), audio.getComponent().getClassName());
        assertEquals("https://img.example/d.mp3", audio.getStringExtra("url"));

        // A single image shows in the single-media container; clicking it opens a full-screen
        // dialog that its close button dismisses.
        View single = Served.row(list, 1);
        assertEquals(View.VISIBLE, single.findViewById(R.id.layoutSingleMediaContainer).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.scrollImageContainer).getVisibility());
        single.findViewById(R.id.imgNews).performClick();
        Dialog image = ShadowDialog.getLatestDialog();
        assertNotNull(image.findViewById(R.id.imgFullScreen));
        image.findViewById(R.id.btnClose).performClick();
        assertEquals(false, image.isShowing());

        // With no img both media containers are hidden, and clicking the row opens the URL found
        // in the description without the words around it.
        View plain = Served.row(list, 2);
        assertEquals(View.GONE, plain.findViewById(R.id.layoutSingleMediaContainer).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.scrollImageContainer).getVisibility());
        plain.performClick();
        assertEquals("https://news.example/notice", Served.nextStarted().getDataString());

        // A link that no app opens is told, not thrown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Served.row(list, 3).performClick();
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListChangesOnlyWhenTheMainThreadShowsIt() throws Exception {
        Served.serve(DB, Served.sqlite(POSTS, "INSERT INTO post VALUES (1, 'Notice', 'Hello', '', '2026-01-01')"));
        // The gate for DB is opened only after the first count is read, so the load completes
        // while the test thread keeps polling.
        CountDownLatch gate = Served.gate(DB);
        RecyclerView list = openNews().findViewById(R.id.rvNewsList);
        int shown = list.getAdapter().getItemCount();
        gate.countDown();
        // For a second the test thread keeps reading the count without running the main looper.
        // The count must stay the same, which holds only if loaded rows reach the adapter through
        // the main thread.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertEquals(shown, list.getAdapter().getItemCount());
        }
        Served.await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aDroppedDownloadIsNotKeptAsTheNewsFile() throws Exception {
        Served.serve(DB, Served.sqlite(POSTS, "INSERT INTO post VALUES (1, 'Notice', 'Hello', '', '2026-01-01')"));
        // The second openNews must download again and show the row, proving the dropped download
        // was not saved as the news file.
        Served.drop(DB);
        View failed = openNews();
        Served.await(() -> failed.findViewById(R.id.tvStatus).getVisibility() == View.VISIBLE);
        RecyclerView list = openNews().findViewById(R.id.rvNewsList);
        Served.await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void failedDownloadShowsTheStatusAndStopsTheSpinner() {
        // A 500 response must end with the status text visible and the spinner off.
        Served.fail(DB, 500);
        View news = openNews();
        SwipeRefreshLayout refresh = news.findViewById(R.id.swipeRefreshLayout);
        Served.await(() -> news.findViewById(R.id.tvStatus).getVisibility() == View.VISIBLE);
        assertEquals(false, refresh.isRefreshing());
    }
}
