/*
 * Binds each bookmark in a list it shares with its owner to a row showing title and link, and
 * passes taps to the owner's listener. A row tap opens the item, and the delete button hands back
 * the item with its current position. The adapter never changes the list itself, so the owner must
 * edit the list and then notify.
 */
package tagalog.moviex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows the bookmark list it is given; the owner removes rows from that list and notifies.
 */
public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder> {

    public interface OnBookmarkClickListener {
        void onItemClick(BookmarkDbHelper.BookmarkItem item);

        void onDeleteClick(BookmarkDbHelper.BookmarkItem item, int position);
    }

    /**
     * The owner's own list, not a copy: getItemCount and binding read it live, so a removal shows
     * only after the owner notifies.
     */
    private final List<BookmarkDbHelper.BookmarkItem> list;
    private final OnBookmarkClickListener listener;

    public BookmarkAdapter(List<BookmarkDbHelper.BookmarkItem> list, OnBookmarkClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BookmarkDbHelper.BookmarkItem item = list.get(position);
        holder.tvTitle.setText(item.title);
        holder.tvUrl.setText(item.url);
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
        holder.btnDelete.setOnClickListener(v -> {
            // The position is read at click time because the bind-time position goes stale once
            // earlier rows are removed; NO_POSITION means the row is leaving, and the click is
            // dropped.
            int current = holder.getBindingAdapterPosition();
            if (current != RecyclerView.NO_POSITION) listener.onDeleteClick(item, current);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvUrl;
        final View btnDelete;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvBookmarkTitle);
            tvUrl = itemView.findViewById(R.id.tvBookmarkUrl);
            btnDelete = itemView.findViewById(R.id.btnDeleteBookmark);
        }
    }
}
