/*
 * Loads short videos from ShortsRepository into a list that the pager's adapter shares, and fills
 * the vertical pager with them. Each page selection, and each finished load, pauses every player
 * and then starts the one bound at the current position. refreshData runs the same load again and
 * calls its Runnable after either success or failure. onDestroyView releases the players and
 * clears the pager reference, and a load that finishes after that point leaves the list untouched.
 */
package tagalog.moviex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

/**
 * The shorts feed: one video a page in a vertical pager, and only the page in view plays.
 */
public class short_play extends Fragment {

    /**
     * The same list object is handed to the adapter, so loads refill it in place rather than
     * replacing it.
     */
    private final List<VideoItem> videoList = new ArrayList<>();
    private ViewPager2 viewPager;
    private ShortsAdapter adapter;
    private ShortsRepository repository;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The layout's root is the pager itself, and that pager is returned as the fragment's
        // view.
        viewPager = (ViewPager2) inflater.inflate(R.layout.fragment_short_play, container, false);
        adapter = new ShortsAdapter(requireContext(), videoList);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                playPosition(position);
            }
        });

        // Created before loadVideos, which uses it at once.
        repository = new ShortsRepository(requireContext());
        loadVideos(null);
        return viewPager;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A pull-to-refresh around the feed would take every downward swipe; it may only take
        // one on the first page, so the others go back a video.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            // Every enclosing refresh layout gets the callback, not only the nearest one. The
            // callback returns true while the pager can still move back a page, and that makes the
            // refresh gesture yield.
            if (parent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) parent).setOnChildScrollUpCallback(
                        (layout, child) -> viewPager != null && viewPager.canScrollVertically(-1));
            }
        }
    }

    /**
     * done runs after both outcomes, even when the view is already gone, so anything waiting on a
     * refresh, such as a spinner, is released either way.
     */
    private void loadVideos(@Nullable Runnable done) {
        repository.loadVideos(new ShortsRepository.DbCallback() {
            @Override
            public void onSuccess(List<VideoItem> videos) {
                // A null pager means the view was destroyed; the result is dropped then, but done
                // still runs below.
                if (viewPager != null) {
                    videoList.clear();
                    videoList.addAll(videos);
                    adapter.notifyDataSetChanged();
                    // Jumps to the first page without animation, and the posted call below plays
                    // whichever page is current once layout has run.
                    viewPager.setCurrentItem(0, false);
                    // Posted so the pages are laid out, and their holders bound, before playing.
                    viewPager.post(() -> playPosition(viewPager.getCurrentItem()));
                }
                if (done != null) done.run();
            }

            @Override
            public void onError(Exception e) {
                // Skipped once the fragment is detached, because requireContext throws at that
                // point.
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Failed to load videos: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
                if (done != null) done.run();
            }
        });
    }

    /**
     * Pausing every player first means only one plays at a time. If no holder is bound yet for the
     * position, nothing starts, which is why the load path posts its call until after layout.
     */
    private void playPosition(int position) {
        if (adapter == null) return;
        adapter.pauseAllPlayers();
        ShortsAdapter.ShortViewHolder holder = adapter.findViewHolderForPosition(position);
        if (holder != null) holder.play();
    }

    public void refreshData(Runnable done) {
        loadVideos(done);
    }

    public void pauseAllPlayers() {
        if (adapter != null) adapter.pauseAllPlayers();
    }

    @Override
    public void onDestroyView() {
        // viewPager is nulled after the players are released, so a load that completes later sees
        // the view as gone and skips the list update.
        if (adapter != null) adapter.releaseAllPlayers();
        viewPager = null;
        super.onDestroyView();
    }
}
