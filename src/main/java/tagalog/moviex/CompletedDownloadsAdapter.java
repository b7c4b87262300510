/*
 * Lists files in a RecyclerView with name, readable size and a type icon, narrowed by a
 * case-insensitive name search, and opens a file when its row is tapped. The caller's list is kept
 * as fullList. filteredList is a separate list that backs every position, and filter and refresh
 * rebuild it from fullList before notifying the view. Rows come from the item layout, or from a
 * row built in code with the same three ids when that layout lacks them or fails to inflate.
 * openFile sends .mp4/.mkv to exoplay and .mp3 to mp3player, and offers every other file through a
 * system chooser using a FileProvider URI.
 */
package tagalog.moviex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CompletedDownloadsAdapter extends RecyclerView.Adapter<CompletedDownloadsAdapter.ViewHolder> {

    private final Context context;
    private final List<File> fullList;
    private final List<File> filteredList;
    /**
     * Stored trimmed; empty means no filtering. It is kept so refresh reapplies the last search.
     */
    private String currentQuery = "";

    public CompletedDownloadsAdapter(Context context, List<File> completedFiles) {
        this.context = context;
        // A null list becomes an empty one. A non-null list is stored as given, not copied, so
        // changes the caller makes to it show after refresh().
        this.fullList = completedFiles == null ? new ArrayList<>() : completedFiles;
        // Starts with every entry, matching an empty query.
        this.filteredList = new ArrayList<>(fullList);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        try {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_completed_download, parent, false);
            // A layout missing any of the three views falls back to the row built in code, so
            // ViewHolder always finds them.
            if (view.findViewById(R.id.imgFileType) == null
                    || view.findViewById(R.id.tvCompletedFileName) == null
                    || view.findViewById(R.id.tvCompletedFileSize) == null) {
                view = createFallbackRow(parent);
            }
        } catch (Exception ignored) {
            view = createFallbackRow(parent);
        }
        return new ViewHolder(view);
    }

    /**
     * Gives its views the same ids as the layout so ViewHolder's lookups succeed. Sizes and
     * padding are raw pixel values.
     */
    private View createFallbackRow(ViewGroup parent) {
        Context c = parent.getContext();

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(20, 16, 20, 16);
        row.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        ImageView icon = new ImageView(c);
        icon.setId(R.id.imgFileType);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(52, 52);
        iconLp.setMargins(0, 0, 18, 0);
        row.addView(icon, iconLp);

        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView name = new TextView(c);
        name.setId(R.id.tvCompletedFileName);
        name.setTextColor(android.graphics.Color.WHITE);
        name.setTextSize(16f);
        name.setMaxLines(2);

        TextView size = new TextView(c);
        size.setId(R.id.tvCompletedFileSize);
        size.setTextColor(android.graphics.Color.LTGRAY);
        size.setTextSize(13f);

        texts.addView(name);
        texts.addView(size);
        // Width 0 with weight 1 lets the text column take all width left after the icon.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return row;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Ignores positions outside the filtered list.
        if (position < 0 || position >= filteredList.size()) return;

        File file = filteredList.get(position);
        // Missing or non-regular files show their name only, so a recycled row keeps nothing of
        // the file it showed before, and a tap opens nothing.
        if (file == null || !file.exists() || !file.isFile()) {
            if (holder.tvFileName != null) holder.tvFileName.setText(file == null ? "" : file.getName());
            if (holder.tvFileSize != null) holder.tvFileSize.setText("");
            holder.itemView.setOnClickListener(null);
            return;
        }

        if (holder.tvFileName != null) {
            holder.tvFileName.setText(file.getName());
        }

        // Uses 1024-based units with two decimals. For example, 1023 gives "Size: 1023 B", 1536
        // gives "Size: 1.50 KB" and 5242880 gives "Size: 5.00 MB". Locale.US keeps a dot as the
        // decimal separator.
        long bytes = file.length();
        String formattedSize;
        if (bytes >= 1024L * 1024L * 1024L) {
            formattedSize = String.format(Locale.US, "Size: %.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        } else if (bytes >= 1024L * 1024L) {
            formattedSize = String.format(Locale.US, "Size: %.2f MB", bytes / (1024.0 * 1024.0));
        } else if (bytes >= 1024L) {
            formattedSize = String.format(Locale.US, "Size: %.2f KB", bytes / 1024.0);
        } else {
            formattedSize = "Size: " + bytes + " B";
        }
        if (holder.tvFileSize != null) {
            holder.tvFileSize.setText(formattedSize);
        }

        if (holder.imgFileType != null) {
            // The icon is chosen from the name alone, so a renamed file shows the icon for its new
            // extension.
            setFileIcon(holder.imgFileType, file.getName());
        }

        // The listener captures this row's file, and rebinding a recycled row replaces it.
        holder.itemView.setOnClickListener(v -> openFile(file));
    }

    private void setFileIcon(ImageView imageView, String fileName) {
        // Matching is on the lowercased name, so "Song.MP3" gets the audio icon and a name with no
        // known extension gets the unknown icon.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        try {
            if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac")
                    || name.endsWith(".flac") || name.endsWith(".wav") || name.endsWith(".ogg")
                    || name.endsWith(".opus") || name.endsWith(".amr")) {
                imageView.setImageResource(R.drawable.ic_mp3_file);
            } else if (name.endsWith(".mp4") || name.endsWith(".mkv") || name.endsWith(".webm")
                    || name.endsWith(".avi") || name.endsWith(".mov") || name.endsWith(".m4v")
                    || name.endsWith(".3gp") || name.endsWith(".ts") || name.endsWith(".mts")
                    || name.endsWith(".m2ts")) {
                imageView.setImageResource(R.drawable.ic_mp4_file);
            } else {
                imageView.setImageResource(R.drawable.ic_unknown_file);
            }
        } catch (Exception ignored) {
            // Prevent crashes if the icon is temporarily unavailable.
        }
    }

    private void openFile(File file) {
        // Checks again at tap time, since the file may have been deleted after the row was bound.
        if (file == null || !file.exists()) {
            Toast.makeText(context, "File no longer exists", Toast.LENGTH_SHORT).show();
            return;
        }

        String lower = file.getName().toLowerCase(Locale.US);
        // Only these two extensions go to exoplay. Other video types such as .webm fall through to
        // the chooser. The title passed along is the lowercased name.
        if (lower.endsWith(".mp4") || lower.endsWith(".mkv")) {
            Intent intent = new Intent(context, exoplay.class);
            intent.putExtra("VIDEO_URL", file.getAbsolutePath());
            intent.putExtra("VIDEO_TITLE", lower);
            context.startActivity(intent);
            return;
        }

        if (lower.endsWith(".mp3")) {
            // MP3 files open in the app's own player.
            Intent intent = new Intent(context, mp3player.class);
            intent.putExtra("url", file.getAbsolutePath());
            intent.putExtra("title", lower);
            context.startActivity(intent);
            return;
        }

        try {
            // getUriForFile throws if no provider with this authority covers the file's path; the
            // general catch below then shows the error message.
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file);
            String mimeType = getMimeType(file);
            // MimeTypeMap returns null for extensions it does not know, so the wildcard type lets
            // any viewer be offered.
            if (mimeType == null || mimeType.isEmpty()) mimeType = "*/*";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Open " + file.getName() + " with...");
            // The read grant is set on both the inner intent and the chooser, so whichever app is
            // picked can read the URI.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No recommended app can open this file", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Catching all possible exceptions to prevent app from crashing
            // This ensures files that can't be opened don't cause the app to crash
            Toast.makeText(context, "Unable to open file: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private String getMimeType(File file) {
        // Returns empty when the name has no dot, in which case the wildcard type is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        if (extension == null || extension.isEmpty()) return "*/*";
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public void filter(String query) {
        currentQuery = query == null ? "" : query.trim();
        rebuildFilteredList();
        // The whole filtered list may have changed, so every row is rebound.
        notifyDataSetChanged();
    }

    public void refresh() {
        // Reapplies the stored query after the caller has changed the shared fullList.
        rebuildFilteredList();
        notifyDataSetChanged();
    }

    /**
     * Clears first, so repeated calls never duplicate entries. An empty query copies everything,
     * null entries included. Otherwise null entries are skipped and names are matched by
     * substring, so "Mov" matches "my_movie.mp4".
     */
    private void rebuildFilteredList() {
        filteredList.clear();
        if (currentQuery.isEmpty()) {
            filteredList.addAll(fullList);
            return;
        }

        String q = currentQuery.toLowerCase(Locale.US);
        for (File file : fullList) {
            if (file == null) continue;
            if (file.getName().toLowerCase(Locale.US).contains(q)) {
                filteredList.add(file);
            }
        }
    }

    /**
     * Looks up the three views once per row, so binding does not search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgFileType;
        final TextView tvFileName;
        final TextView tvFileSize;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgFileType = itemView.findViewById(R.id.imgFileType);
            tvFileName = itemView.findViewById(R.id.tvCompletedFileName);
            tvFileSize = itemView.findViewById(R.id.tvCompletedFileSize);
        }
    }
}
