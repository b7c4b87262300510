/*
 * Hosts a short_play child fragment in fragment_container under the tag SHORT_PLAY_TAG and relays
 * events to it. Pull-to-refresh calls its refreshData with a callback that stops the spinner, and
 * hiding, pausing or stopping this fragment calls its pauseAllPlayers. The header search button
 * opens SearchBottomSheetDialogFragment as a child dialog. Each relay looks the child up by tag,
 * and if none is found it makes no call to the child.
 */
package tagalog.moviex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class FeedFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        ImageView btnHeaderSearch = view.findViewById(R.id.btnHeaderSearch);
        if (btnHeaderSearch != null) {
            btnHeaderSearch.setOnClickListener(v -> {
                SearchBottomSheetDialogFragment searchPopup = new SearchBottomSheetDialogFragment();
                searchPopup.show(getChildFragmentManager(), "search_popup");
            });
        }

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        // Host the short_play content into our container
        if (savedInstanceState == null) {
            // Runs only on first creation. After recreation the child fragment manager restores
            // the tagged short_play by itself, and replacing it here would swap that restored
            // instance for a fresh one.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new short_play(), "SHORT_PLAY_TAG")
                    .commit();
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                // The child is looked up by tag on each refresh instead of being kept in a field,
                // so after recreation the restored instance is the one called.
                Fragment fragment = getChildFragmentManager().findFragmentByTag("SHORT_PLAY_TAG");
                if (fragment instanceof short_play) {
                    ((short_play) fragment).refreshData(() -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    // Without a short_play child no callback will ever stop the spinner, so it is
                    // stopped here or it would keep spinning.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Fragment fragment = getChildFragmentManager().findFragmentByTag("SHORT_PLAY_TAG");
        if (fragment instanceof short_play) {
            short_play shortPlay = (short_play) fragment;
            if (hidden) {
                shortPlay.pauseAllPlayers();
            }
        }
    }

    @Override
    public void onPause() {
        pauseShortPlay();
        super.onPause();
    }

    @Override
    public void onStop() {
        pauseShortPlay();
        super.onStop();
    }

    private void pauseShortPlay() {
        // getChildFragmentManager throws IllegalStateException when the fragment is not attached,
        // so the method returns early instead.
        if (!isAdded())
            return;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("SHORT_PLAY_TAG");
        if (fragment instanceof short_play) {
            ((short_play) fragment).pauseAllPlayers();
        }
    }
}
