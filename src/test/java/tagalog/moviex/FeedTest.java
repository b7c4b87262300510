/*
 * Robolectric tests of the short-video feed inside MainActivity. setUp serves a database of two
 * episode rows, builds the activity, finds the FeedFragment and takes its ViewPager2 from the
 * child fragment tagged SHORT_PLAY_TAG. The tests then drive that pager with fake drags, a pull on
 * the refresh layout, activity lifecycle calls and clicks on a page's action views. They check
 * which page's player is set to play, the adapter's item count, the refresh spinner and the
 * intents the clicks start. Every test reads the pager field and starts from the two-row feed, so
 * setUp must have run first.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.media3.ui.PlayerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    static final String DB = "https://db-host.example/shortvid-v2.db";

    /**
     * Builds the feed database from a fixed video table of two rows and appends any extra
     * statements after them, so callers add videos with plain INSERTs. With no argument the result
     * holds exactly the two rows that setUp waits for. Both rows carry the category that the
     * share, download and category checks build on.
     */
    static byte[] shorts(String... more) throws Exception {
        String[] rows = {"CREATE TABLE video (id INTEGER, title TEXT, video_url TEXT, categories TEXT)",
                "INSERT INTO video VALUES (1, 'Episode 1', 'https://videos.example/s1.mp4', 'Probinsyano')",
                "INSERT INTO video VALUES (2, 'Episode 2', 'https://videos.example/s2.mp4', 'Probinsyano')"};
        String[] all = new String[rows.length + more.length];
        System.arraycopy(rows, 0, all, 0, rows.length);
        // The extra statements are copied after the base ones, so CREATE TABLE always runs before
        // any added INSERT.
        System.arraycopy(more, 0, all, rows.length, more.length);
        return Served.sqlite(all);
    }

    private ActivityController<MainActivity> controller;
    private FeedFragment feed;
    private ViewPager2 pager;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, then the feed database is served, and only then is the activity
        // built, so the feed's first load finds it.
        Served.reset();
        Served.serve(DB, shorts());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        feed = Served.fragment(controller.get(), FeedFragment.class);
        // The pager is reached through the child fragment's tag rather than a view id, so renaming
        // that tag breaks every test in this class.
        pager = (ViewPager2) feed.getChildFragmentManager().findFragmentByTag("SHORT_PLAY_TAG").getView();
        // A count of two means the rows from shorts() have reached the adapter, and each test
        // starts from that state.
        Served.await(() -> pager.getAdapter().getItemCount() == 2);
    }

    /**
     * Returns a page's view once the adapter has a holder bound for that position, since a page
     * just scrolled to may not have one yet.
     */
    static View page(ViewPager2 pager, int position) {
        ShortsAdapter adapter = (ShortsAdapter) pager.getAdapter();
        Served.await(() -> adapter.findViewHolderForPosition(position) != null);
        return adapter.findViewHolderForPosition(position).itemView;
    }

    /**
     * A page counts as playing only if its PlayerView has a player and that player's playWhenReady
     * is set, so a page with no player reads as stopped.
     */
    private boolean plays(int position) {
        PlayerView view = page(pager, position).findViewById(R.id.playerView);
        return view.getPlayer() != null && view.getPlayer().getPlayWhenReady();
    }

    /**
     * Fires pull-to-refresh without a touch gesture by reading the listener from
     * SwipeRefreshLayout's private mListener field. setRefreshing(true) comes first so the spinner
     * is on, as after a real pull, and callers can wait for it to go off.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void listsTheServedVideosAndPlaysOnlyThePageInView() {
        // At first only page 0 plays, and with the pager at its top the refresh layout can still
        // take a pull.
        Served.await(() -> plays(0));
        SwipeRefreshLayout refresh = feed.getView().findViewById(R.id.swipeRefreshLayout);
        assertFalse(refresh.canChildScrollUp());
        // A swipe up, as a finger makes it.
        pager.beginFakeDrag();
        // The negative offset, 60% of the pager height, drags the content upward toward the next
        // page.
        pager.fakeDragBy(-pager.getHeight() * 0.6f);
        pager.endFakeDrag();
        Served.await(() -> plays(1));
        assertEquals(1, pager.getCurrentItem());
        // Pulling down now goes back a video rather than refreshing.
        assertTrue(refresh.canChildScrollUp());
        // The page left behind must have stopped.
        assertFalse(plays(0));

        // Leaving the app pauses the feed.
        controller.pause();
        // Pausing the activity also stops the page that is still in view.
        assertFalse(plays(1));
    }

    @Test
    public void pullToRefreshReloadsAndStopsTheSpinnerAlsoOnFailure() throws Exception {
        SwipeRefreshLayout refresh = feed.getView().findViewById(R.id.swipeRefreshLayout);
        // A third row is added to what the server returns, so a reload that reaches the adapter
        // shows three items.
        Served.serve(DB, shorts("INSERT INTO video VALUES (3, 'Episode 3', 'https://videos.example/s3.mp4', 'Luna')"));
        pull(refresh);
        // The spinner going off marks the end of the refresh, so the count is read only after
        // that.
        Served.await(() -> !refresh.isRefreshing());
        assertEquals(3, pager.getAdapter().getItemCount());

        // On a server error the second pull must still clear the spinner and must keep the three
        // items already loaded.
        Served.fail(DB, 500);
        pull(refresh);
        Served.await(() -> !refresh.isRefreshing());
        assertEquals(3, pager.getAdapter().getItemCount());
    }

    @Test
    public void aShortsActionsSendTheirIntentsAndItsCategoryOpensTheSearch() throws Exception {
        // The visible page; the expected share text and download name are built from its category
        // plus this title.
        View first = page(pager, pager.getCurrentItem());
        String title = ((android.widget.TextView) first.findViewById(R.id.txtTitle)).getText().toString();

        first.findViewById(R.id.llShare).performClick();
        Intent share = Served.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the send intent, so the text is read from the intent inside its
        // EXTRA_INTENT.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Probinsyano " + title));

        first.findViewById(R.id.llSupport).performClick();
        assertEquals("https://shorts-app.example/support.html", Served.nextStarted().getDataString());

        first.findViewById(R.id.llDownload).performClick();
        Intent download = Served.nextStarted();
        assertEquals(main_download.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getStringExtra("download_url").startsWith("https://videos.example/s"));
        assertEquals("Probinsyano " + title, download.getStringExtra("download_name"));

        // Clicking the category label opens the search screen with the category as TARGET.
        first.findViewById(R.id.txtCategory).performClick();
        Intent category = Served.nextStarted();
        assertEquals(search.class.getName(), category.getComponent().getClassName());
        assertEquals("Probinsyano", category.getStringExtra("TARGET"));

        // The search screen loads its own catalogue, so one is served before the screen is built
        // from the intent the category click produced.
        Served.serve("https://files.example/anime_v4.db", CatalogueTest.catalogue());
        search screen = Robolectric.buildActivity(search.class, category).setup().get();
        SearchBottomSheetDialogFragment sheet = (SearchBottomSheetDialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("search_popup");
        EditText typed = sheet.getView().findViewById(R.id.etSearch);
        // The sheet tagged search_popup gets its text field filled with the TARGET value.
        Served.await(() -> typed.getText().toString().equals("Probinsyano"));

        // Dismissing the sheet finishes the search screen. executePendingTransactions runs the
        // dismissal at once, so isFinishing can be read right after.
        sheet.dismiss();
        screen.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen.isFinishing());
    }
}
