/*
 * Creates a new fragment for each of four ViewPager2 positions: 1 is the home web view, 2 news, 3
 * search, and 0, or any other value, the feed. getItemCount fixes the count at four, so positions
 * run 0 to 3.
 */
package tagalog.moviex;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * MainActivity's four pages, in the order its bottom navigation maps them.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 1:
                return new HomeWebViewFragment();
            case 2:
                return new NewsFragment();
            case 3:
                return new SearchTabFragment();
            default:
                return new FeedFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
