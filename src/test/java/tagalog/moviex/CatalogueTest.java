/*
 * Tests catalogue download, search and category listing against a small SQLite file that
 * Served.sqlite builds and Served serves at the catalogue addresses. The search sheet and
 * anime_list fetch from different URLs, and the cached copy sits in the app's files as
 * anime_v4.db. The tests check that search matches by title or category, and that a link's prefix
 * decides which screen a row opens. They also check that a failed download leaves no cached file,
 * and that a row view reused for another item keeps that item's image when an earlier poster
 * arrives late.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Holds five rows: one plain https link, one with a site: prefix, one bare path, and two more
     * plain links. Three categories contain tagalog, and the last row's category is itself a path.
     */
    static byte[] catalogue() throws Exception {
        return Served.sqlite("CREATE TABLE anime (id INTEGER, title TEXT, url TEXT, img TEXT, cat TEXT)",
                "INSERT INTO anime VALUES (1, 'Probinsyano', 'https://watch.example/p', '', 'tagalog-series')",
                "INSERT INTO anime VALUES (2, 'Heneral Luna', 'site:https://site.example/luna', '', 'tagalog-movies')",
                "INSERT INTO anime VALUES (3, 'Recaps', '/recap', '', 'yt')",
                "INSERT INTO anime VALUES (4, 'Anak', 'https://watch.example/a', '', 'tagalog-movies')",
                "INSERT INTO anime VALUES (5, 'Recap Week 1', 'https://watch.example/r1', '', '/recap')");
    }

    @Before
    public void setUp() throws Exception {
        Served.reset();
    }

    @Test
    public void searchDownloadsTheCatalogueOnceFindsByTitleAndCategoryAndOpensByPrefix() throws Exception {
        // Only the sheet's catalogue address is served in this test.
        Served.serve("https://files.example/anime_v4.db", catalogue());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        FeedFragment feed = Served.fragment(activity, FeedFragment.class);
        feed.getView().findViewById(R.id.btnHeaderSearch).performClick();
        feed.getChildFragmentManager().executePendingTransactions();
        View sheet = feed.getChildFragmentManager().findFragmentByTag("search_popup").getView();
        // The status line hides once the catalogue has loaded; searching before then would find
        // nothing.
        Served.await(() -> sheet.findViewById(R.id.tvDbStatus).getVisibility() == View.GONE);

        EditText search = sheet.findViewById(R.id.etSearch);
        RecyclerView results = sheet.findViewById(R.id.rvSearchResults);
        search.setText("luna");
        // The lower-case query matches the capitalised title, so title matching ignores case.
        assertEquals(1, results.getAdapter().getItemCount());
        search.setText("tagalog");
        // No title contains tagalog but three categories do, so category text is searched as well:
        // the series row plus the two movie rows gives 3.
        assertEquals(3, results.getAdapter().getItemCount());

        search.setText("probinsyano");
        Served.row(results, 0).performClick();
        // A plain https link opens play, with the link itself as TARGET_URL.
        Intent play = Served.nextStarted();
        assertEquals(tagalog.moviex.play.class.getName(), play.getComponent().getClassName());
        assertEquals("https://watch.example/p", play.getStringExtra("TARGET_URL"));

        // The second sheet reads the copy kept in the app's files.
        SearchBottomSheetDialogFragment again = SearchBottomSheetDialogFragment.newInstance("yt");
        again.show(feed.getChildFragmentManager(), "again");
        feed.getChildFragmentManager().executePendingTransactions();
        EditText typed = again.getView().findViewById(R.id.etSearch);
        Served.await(() -> typed.getText().toString().equals("yt"));
        // The only yt row holds a bare path, so it opens mylist instead of play.
        Served.row(again.getView().findViewById(R.id.rvSearchResults), 0).performClick();
        Intent mylist = Served.nextStarted();
        assertEquals(tagalog.moviex.mylist.class.getName(), mylist.getComponent().getClassName());
        assertEquals("/recap", mylist.getStringExtra("TARGET_URL"));
        // Served.requests records every fetch. A single catalogue request proves that the second
        // sheet read the file kept by the first.
        assertEquals(1, Served.requests.stream().filter(r -> r.contains("anime_v4.db")).count());
    }

    @Test
    public void categoryListShowsItsItemsSortedByTitleAndOpensThemByPrefix() throws Exception {
        // anime_list fetches from a different address than the sheet does.
        Served.serve("https://data.example/anime/main/anime_v4.db", catalogue());
        Intent intent = new Intent().putExtra("category", "tagalog-movies").putExtra("title", "Tagalog Movies");
        anime_list activity = Robolectric.buildActivity(anime_list.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvAnimeList);
        Served.await(() -> list.getAdapter().getItemCount() > 0);

        assertEquals("Tagalog Movies", ((TextView) activity.findViewById(R.id.tvCategoryTitle)).getText().toString());
        // Two rows carry tagalog-movies. Sorting by title puts the row inserted last (id 4) before
        // the one inserted earlier (id 2).
        assertEquals(2, list.getAdapter().getItemCount());
        View first = Served.row(list, 0);
        assertEquals("Anak", ((TextView) first.findViewById(R.id.tvAnimeTitle)).getText().toString());
        assertEquals("Heneral Luna", ((TextView) Served.row(list, 1).findViewById(R.id.tvAnimeTitle)).getText().toString());

        Served.row(list, 1).performClick();
        Intent browser = Served.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The site: prefix is stripped, and the rest of the link is opened with ACTION_VIEW.
        assertEquals("https://site.example/luna", browser.getDataString());
        assertTrue(activity.findViewById(R.id.tvStatus).getVisibility() == View.GONE);
    }

    /**
     * Shows a sheet with no preset category on the given host and runs the transaction, so the
     * sheet's view exists when this returns.
     */
    private static SearchBottomSheetDialogFragment sheetOn(whats_new host) {
        SearchBottomSheetDialogFragment sheet = new SearchBottomSheetDialogFragment();
        sheet.show(host.getSupportFragmentManager(), "sheet");
        host.getSupportFragmentManager().executePendingTransactions();
        return sheet;
    }

    @Test
    public void aDroppedDownloadLeavesNoCatalogueSoTheNextScreenFetchesItWhole() throws Exception {
        String sheetDb = "https://files.example/anime_v4.db";
        String listDb = "https://data.example/anime/main/anime_v4.db";
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anime_v4.db");
        Served.serve(sheetDb, catalogue());
        Served.serve(listDb, catalogue());
        // Both addresses are set to drop their download, so the screens that load the catalogue
        // fail instead of finishing.
        Served.drop(sheetDb);
        Served.drop(listDb);
        whats_new news = Robolectric.setupActivity(whats_new.class);
        // whats_new reports the failure with text starting Error, and the sheet then reports
        // Database error.
        Served.await(() -> ((TextView) news.findViewById(R.id.tvStatus)).getText().toString().startsWith("Error"));
        TextView status = sheetOn(news).getView().findViewById(R.id.tvDbStatus);
        Served.await(() -> status.getText().toString().startsWith("Database error"));
        // No anime_v4.db after both failures, so a cut-off download is never kept as the
        // catalogue.
        assertFalse(cached.exists());

        // The drop is set again on the list address, so the first anime_list fails as well and
        // shows its status line.
        Served.drop(listDb);
        Intent intent = new Intent().putExtra("category", "tagalog-movies");
        anime_list failed = Robolectric.buildActivity(anime_list.class, intent).setup().get();
        Served.await(() -> failed.findViewById(R.id.tvStatus).getVisibility() == View.VISIBLE);
        assertFalse(cached.exists());

        // The next anime_list, built from the same intent, gets the whole file and lists both
        // tagalog-movies rows.
        RecyclerView list = Robolectric.buildActivity(anime_list.class, intent).setup().get().findViewById(R.id.rvAnimeList);
        Served.await(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aLatePosterLeavesARowThatNowShowsAnotherItem() throws Exception {
        String poster = "https://img.example/luna.jpg";
        // Only the first row has a poster URL; the second has an empty img, which leaves its row
        // on a placeholder.
        Served.serve("https://files.example/anime_v4.db", Served.sqlite("CREATE TABLE anime (id INTEGER, title TEXT, url TEXT, img TEXT, cat TEXT)",
                "INSERT INTO anime VALUES (1, 'Heneral Luna', 'https://watch.example/l', '" + poster + "', 'tagalog-movies')",
                "INSERT INTO anime VALUES (2, 'Anak', 'https://watch.example/a', '', 'tagalog-movies')"));
        Served.serve(poster, new byte[4096]);
        // The gate holds the poster's response until it is counted down, so the image arrives
        // after the row has been rebound.
        CountDownLatch gate = Served.gate(poster);
        whats_new host = Robolectric.setupActivity(whats_new.class);
        View sheet = sheetOn(host).getView();
        Served.await(() -> sheet.findViewById(R.id.tvDbStatus).getVisibility() == View.GONE);
        EditText search = sheet.findViewById(R.id.etSearch);
        RecyclerView results = sheet.findViewById(R.id.rvSearchResults);
        // The luna search binds row 0 to the poster row and starts its image fetch, which the
        // await below confirms reached Served.
        search.setText("luna");
        ImageView shown = Served.row(results, 0).findViewById(R.id.imgPoster);
        Served.await(() -> Served.requests.contains("img.example/luna.jpg"));
        // The row with no poster now takes the same view, which assertSame confirms.
        search.setText("anak");
        assertSame(shown, Served.row(results, 0).findViewById(R.id.imgPoster));

        gate.countDown();
        // The poster is cached in the cache dir under the URL's hashCode plus .jpg; once that file
        // has bytes, the late load has finished.
        File cached = new File(host.getCacheDir(), poster.hashCode() + ".jpg");
        Served.await(() -> cached.length() > 0);
        // The sleep plus the looper idle give any posted image update time to reach the view
        // before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The view still carries the placeholder drawable of the item it now shows, so the late
        // poster did not land on a row that had moved on.
        assertEquals(R.drawable.empty_list22, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }
}
