/*
 * Shows the saved bookmarks from BookmarkDbHelper in a list and reloads them on every onResume, so
 * bookmarks added or removed elsewhere appear when the tab comes back. onCreateView must run
 * first, since it creates the helper and the layout manager that loadBookmarks uses. An empty
 * result hides the RecyclerView and shows the empty-state view instead. Tapping an item opens
 * exoplay, play or mylist depending on the form of its trimmed URL, and deleting an item removes
 * it from the database and from the shown list in place.
 */
package tagalog.moviex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SearchTabFragment extends Fragment {

    private RecyclerView recyclerView;
    private RelativeLayout tvEmptyState;
    private BookmarkDbHelper dbHelper;
    private BookmarkAdapter adapter;
    private List<BookmarkDbHelper.BookmarkItem> bookmarkList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate ang parehas na bookmark layout
        View view = inflater.inflate(R.layout.activity_bookmark, container, false);

        recyclerView = view.findViewById(R.id.rvBookmarks);
        tvEmptyState = view.findViewById(R.id.tvEmptyState);

        dbHelper = new BookmarkDbHelper(requireContext());

        // The view lookups are null-checked here and in loadBookmarks, so a layout without these
        // ids still inflates without a crash.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tuwing babalik sa tab na ito, babasahin ulit ang bookmarks mula sa database
        loadBookmarks();
    }

    private void loadBookmarks() {
        if (dbHelper == null) return;

        // Each load replaces bookmarkList and builds a new adapter, so the listener below always
        // works on the list and adapter of the latest load.
        bookmarkList = dbHelper.getAllBookmarks();

        // On an empty load no new adapter is set; the old one stays attached but is hidden with
        // the RecyclerView.
        if (bookmarkList.isEmpty()) {
            // Kapag walang laman ang Bookmarks, ipalabas ang empty state message
            if (tvEmptyState != null) tvEmptyState.setVisibility(View.VISIBLE);
            if (recyclerView != null) recyclerView.setVisibility(View.GONE);
        } else {
            // Ipakita ang totoong saved items at itago ang empty state
            if (tvEmptyState != null) tvEmptyState.setVisibility(View.GONE);
            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);

            adapter = new BookmarkAdapter(bookmarkList, new BookmarkAdapter.OnBookmarkClickListener() {
                @Override
                public void onItemClick(BookmarkDbHelper.BookmarkItem item) {
                    if (item != null && item.url != null) {
                        String rawUrl = item.url.trim();

                        // --- Logika para sa Pag-veverify ng Streaming Format ---
                        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
                            String lowerUrl = rawUrl.toLowerCase();

                            if (lowerUrl.contains(".mp4") || lowerUrl.contains(".mkv") || lowerUrl.contains("https://drive.google.com/uc?export=download&id=")) {
                                Intent exoIntent = new Intent(requireContext(), exoplay.class);
                                exoIntent.putExtra("VIDEO_URL", rawUrl);
                                exoIntent.putExtra("VIDEO_TITLE", item.title);
                                startActivity(exoIntent);
                            } else {
                                Intent playIntent = new Intent(requireContext(), play.class);
                                playIntent.putExtra("TARGET_URL", rawUrl);
                                playIntent.putExtra("TITLE", item.title);
                                startActivity(playIntent);
                            }
                        } else {
                            // Kapag hindi http/https ang link, dadalhin sa mylist
                            Intent subListIntent = new Intent(requireContext(), mylist.class);
                            subListIntent.putExtra("TARGET_URL", rawUrl);
                            subListIntent.putExtra("TITLE", item.title);
                            startActivity(subListIntent);
                        }
                    }
                }

                @Override
                public void onDeleteClick(BookmarkDbHelper.BookmarkItem item, int position) {
                    // The row is deleted by its url, so every stored bookmark sharing that url is
                    // passed to the same delete call.
                    dbHelper.deleteBookmark(item.url);
                    bookmarkList.remove(position);
                    adapter.notifyItemRemoved(position);
                    // The rows from position onward have moved down by one, so they are rebound
                    // and later delete callbacks get their current positions.
                    adapter.notifyItemRangeChanged(position, bookmarkList.size());

                    // Deleting the last item switches to the empty state here without a reload.
                    if (bookmarkList.isEmpty()) {
                        if (tvEmptyState != null) tvEmptyState.setVisibility(View.VISIBLE);
                        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
                    }
                }
            });
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }
}
