/*
 * Drives the bookmarks tab of MainActivity under Robolectric, with Served standing in for the
 * network. Before each test, Served is reset and made to serve FeedTest's shorts at the feed's
 * address. The tests save bookmarks either from the shorts feed or directly through
 * BookmarkDbHelper, then open the tab and check its list. They cover a duplicate save, the screen
 * each kind of link opens, and the empty state that appears after the last delete.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * Null until a test or openTab creates it. Keeping it lets a later openTab reselect the tab on
     * the same activity instead of starting a new one.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Served.reset();
        Served.serve(FeedTest.DB, FeedTest.shorts());
    }

    /**
     * Idling the main looper after the tab switch lets the fragment transaction and list binding
     * finish before the fragment's view is read.
     */
    private View openTab() {
        if (activity == null) activity = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_activity4);
        shadowOf(Looper.getMainLooper()).idle();
        return Served.fragment(activity, SearchTabFragment.class).getView();
    }

    @Test
    public void aShortsBookmarkShowsOnTheTabWhenItResumes() {
        activity = Robolectric.setupActivity(MainActivity.class);
        View tab = openTab();
        // A fresh app has no bookmarks, so the empty message is showing.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvEmptyState).getVisibility());

        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_fragment);
        ViewPager2 pager = (ViewPager2) Served.fragment(activity, FeedFragment.class)
                .getChildFragmentManager().findFragmentByTag("SHORT_PLAY_TAG").getView();
        // Waits for the background load of FeedTest's two shorts to reach the pager's adapter
        // before any page is touched.
        Served.await(() -> pager.getAdapter().getItemCount() == 2);
        View page = FeedTest.page(pager, 0);
        page.findViewById(R.id.llBookmark).performClick();
        // Saved twice, kept once.
        page.findViewById(R.id.llBookmark).performClick();
        String title = ((TextView) page.findViewById(R.id.txtTitle)).getText().toString();

        // Opening the tab again on the same activity brings the fragment back, and the list must
        // now hold the bookmark saved in the feed.
        RecyclerView list = openTab().findViewById(R.id.rvBookmarks);
        // Two clicks on the same short give one row, so a repeated save does not add a duplicate.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView saved = Served.row(list, 0).findViewById(R.id.tvBookmarkTitle);
        assertEquals("Probinsyano " + title, saved.getText().toString());
    }

    @Test
    public void aBookmarkOpensByItsLinksKind() {
        BookmarkDbHelper db = new BookmarkDbHelper(RuntimeEnvironment.getApplication());
        db.saveBookmark("List", "/probinsyano");
        db.saveBookmark("Page", "https://watch.example/page");
        db.saveBookmark("Drive", "https://drive.google.com/uc?export=download&id=abc");
        db.saveBookmark("Film", "https://videos.example/film.MKV");
        RecyclerView list = openTab().findViewById(R.id.rvBookmarks);

        // Rows list newest first, so this runs from the last saved link back to the first. A video
        // file link and a drive download link open exoplay, a web page opens play, and a bare path
        // opens mylist.
        String[] screens = {exoplay.class.getName(), exoplay.class.getName(), play.class.getName(), mylist.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            Served.row(list, i).performClick();
            // Each row click starts exactly one intent, and the intents are read off in the order
            // they were started.
            Intent opened = Served.nextStarted();
            assertEquals(screens[i], opened.getComponent().getClassName());
        }
    }

    @Test
    public void deletingTheLastBookmarkShowsTheEmptyState() {
        BookmarkDbHelper db = new BookmarkDbHelper(RuntimeEnvironment.getApplication());
        db.saveBookmark("Older", "https://watch.example/older");
        db.saveBookmark("Newer", "https://watch.example/newer");
        View tab = openTab();
        RecyclerView list = tab.findViewById(R.id.rvBookmarks);

        // Row 0 is the newest bookmark, so the first delete leaves the older one.
        Served.row(list, 0).findViewById(R.id.btnDeleteBookmark).performClick();
        assertEquals("Older", db.getAllBookmarks().get(0).title);
        Served.row(list, 0).findViewById(R.id.btnDeleteBookmark).performClick();
        assertTrue(db.getAllBookmarks().isEmpty());
        // Once the last row is gone, the tab swaps the list for the empty message.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvEmptyState).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
