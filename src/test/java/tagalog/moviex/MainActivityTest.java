/*
 * Checks that the main screen's four-page pager and its bottom navigation stay in step in both
 * directions. Selecting a navigation item moves the pager, and changing the page moves the
 * selection. After five seconds on the main looper, the splash overlay is gone. Each change is
 * followed by idling the main looper, so queued work has run before the assertions read state.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Served.reset();
    }

    @Test
    public void startsWithFourPagesKeptInStepWithTheNavigation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        BottomNavigationView nav = activity.findViewById(R.id.bottomNavigation);
        MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();

        // The adapter's order fixes the tab order: feed, home, news, then search.
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.createFragment(0) instanceof FeedFragment);
        assertTrue(adapter.createFragment(1) instanceof HomeWebViewFragment);
        assertTrue(adapter.createFragment(2) instanceof NewsFragment);
        assertTrue(adapter.createFragment(3) instanceof SearchTabFragment);

        // nav_activity3 maps to the third page, index 2.
        nav.setSelectedItemId(R.id.nav_activity3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.nav_activity3, nav.getSelectedItemId());
        // Tapped again, the navigation still follows a swipe.
        nav.setSelectedItemId(R.id.nav_activity3);
        // Passing false skips the smooth scroll, so the page changes as soon as the looper runs.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_activity4, nav.getSelectedItemId());

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_home, nav.getSelectedItemId());

        // The splash overlay has faded out and left the layout about 3.75 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.splashOverlay).getVisibility());
    }
}
