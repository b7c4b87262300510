/*
 * Robolectric tests for the list, web-player, refresh and update screens. setUp serves
 * CatalogueTest's SQLite catalogue at DB, and Served sends every http(s) request to a local server
 * keyed by host and path, so any screen that downloads that URL receives those bytes. Lists fill
 * on other threads, so tests poll with Served.await, which idles the main looper every 20 ms for
 * up to 15 seconds. Started activities are read back with Served.nextStarted, and row views with
 * Served.row, which first lays the list out at 1080 by 20000 px.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Served keys this as "data.example/anime/main/anime_v4.db"; its file name matches the cache
     * file that the refetch test plants.
     */
    private static final String DB = "https://data.example/anime/main/anime_v4.db";

    @Before
    public void setUp() throws Exception {
        Served.reset();
        // This has to come after reset, because reset clears every served body.
        Served.serve(DB, CatalogueTest.catalogue());
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) Served.row(list, position).findViewById(R.id.tvAnimeTitle)).getText().toString();
    }

    @Test
    public void whatsNewListsTheNewestFirstAndOpensByPrefix() {
        whats_new activity = Robolectric.setupActivity(whats_new.class);
        RecyclerView list = activity.findViewById(R.id.rvWhatsNewList);
        // The adapter is only set once loading ends, so its presence marks the catalogue as read.
        Served.await(() -> list.getAdapter() != null);
        // The five rows run newest first, from "Recap Week 1" at row 0 to "Probinsyano" at row 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Recap Week 1", title(list, 0));
        assertEquals("Probinsyano", title(list, 4));

        // Different rows open different screens: row 2 leads to mylist and row 4 to play.
        Served.row(list, 2).performClick();
        Intent mylist = Served.nextStarted();
        assertEquals(tagalog.moviex.mylist.class.getName(), mylist.getComponent().getClassName());
        Served.row(list, 4).performClick();
        assertEquals(play.class.getName(), Served.nextStarted().getComponent().getClassName());
    }

    @Test
    public void playLoadsTheLinkWithTheBridgeThatOpensAnotherVideo() {
        Intent intent = new Intent().putExtra("TARGET_URL", "https://watch.example/p").putExtra("TITLE", "Probinsyano");
        play activity = Robolectric.buildActivity(play.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webPlayer);
        // The shadow records the URL that the WebView was last asked to load, which should be
        // TARGET_URL unchanged.
        assertEquals("https://watch.example/p", shadowOf(web).getLastLoadedUrl());
        assertEquals("Probinsyano", ((TextView) activity.findViewById(R.id.tvPlayTitle)).getText().toString());

        // The page's script object is registered under the name "Android"; the test calls it
        // directly, as script in the page would.
        WebAppInterface bridge = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        // One call should both start a new play screen with the given URL and title and add that
        // title to the bookmarks.
        bridge.openVideoWithTitle("Episode 2", "https://watch.example/p2");
        Intent next = Served.nextStarted();
        assertEquals(play.class.getName(), next.getComponent().getClassName());
        assertEquals("https://watch.example/p2", next.getStringExtra("TARGET_URL"));
        assertEquals("Episode 2", next.getStringExtra("TITLE"));
        assertTrue(bridge.getBookmarks().contains("Episode 2"));
    }

    @Test
    public void anInternalCategoryLinkListsThatCategory() {
        // "/recap" has no scheme or host; mylist treats it as a category of the catalogue and
        // should show exactly one row.
        Intent intent = new Intent().putExtra("TARGET_URL", "/recap").putExtra("TITLE", "Recaps");
        mylist activity = Robolectric.buildActivity(mylist.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvAnimeList);
        // Waiting for any row, then asserting exactly one, catches rows from other categories.
        Served.await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Recap Week 1", title(list, 0));
        assertEquals("Recaps", ((TextView) activity.findViewById(R.id.tvCategoryTitle)).getText().toString());
    }

    @Test
    public void refetchDropsTheCachedCatalogueSoTheNextListDownloadsIt() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anime_v4.db");
        // Plants a cache with an empty anime table; if it survived the refresh, the list below
        // would stay empty and the await would time out.
        Files.write(cached.toPath(), Served.sqlite("CREATE TABLE anime (id INTEGER, title TEXT, url TEXT, img TEXT, cat TEXT)"));
        // refresh_data does all its work during setup: it deletes the file, shows the toast and
        // finishes.
        refresh_data refresh = Robolectric.setupActivity(refresh_data.class);
        assertTrue(refresh.isFinishing());
        assertFalse(cached.exists());
        assertEquals("The catalogue will be downloaded again.", ShadowToast.getTextOfLatestToast());

        // With the cache gone, the "yt" list has to download DB again, giving one row titled
        // "Recaps".
        Intent intent = new Intent().putExtra("category", "yt");
        anime_list list = Robolectric.buildActivity(anime_list.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvAnimeList);
        Served.await(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Recaps", title(rows, 0));
    }

    @Test
    public void anUpdateLinkReachesTheDownloadManager() {
        Intent intent = new Intent().putExtra("TARGET_URL", "https://files.example/app.apk");
        updatenow update = Robolectric.buildActivity(updatenow.class, intent).setup().get();
        // The update link should be handed to main_download under "download_url", as the player's
        // download button does.
        Intent download = Served.nextStarted();
        assertEquals(main_download.class.getName(), download.getComponent().getClassName());
        assertEquals("https://files.example/app.apk", download.getStringExtra("download_url"));
        assertTrue(update.isFinishing());

        // A blank link must start nothing; the earlier intent was already taken at 167, so null
        // here shows that no new activity was started.
        Robolectric.buildActivity(updatenow.class, new Intent().putExtra("TARGET_URL", " ")).setup();
        assertEquals(null, Served.nextStarted());
        assertEquals("No update link was given.", ShadowToast.getTextOfLatestToast());
    }
}
