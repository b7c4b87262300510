/*
 * Binds download entries to rows that show the file name, size progress, a type icon, four
 * per-chunk progress bars and pause/resume and remove controls. Button presses are passed on to
 * static methods of main_download; the adapter never changes the list itself, so the list's owner
 * must update it and notify the adapter. Rows cope with layouts that lack views: every view found
 * by the holder is null-checked before use, and a remove button is added in code when the inflated
 * layout has none.
 */
package tagalog.moviex;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class PendingDownloadsAdapter extends RecyclerView.Adapter<PendingDownloadsAdapter.ViewHolder> {

    /**
     * Kept by reference; size and entries are read only when rows are counted or bound.
     */
    private final List<DownloadModel> downloadList;

    public PendingDownloadsAdapter(List<DownloadModel> downloadList) {
        this.downloadList = downloadList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        try {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pending_download, parent, false);
        } catch (Exception e) {
            // If inflate fails, fail fast so we log and know the layout is broken
            throw new IllegalStateException("item_pending_download.xml could not be inflated", e);
        }
        // If the layout doesn't include a view with id `btnRemoveDownload`,
        // attempt to inject one programmatically so the UI remains functional.
        View maybeBtnRemove = view.findViewById(R.id.btnRemoveDownload);
        // A button can only be added when the root is a ViewGroup; otherwise btnRemove stays null
        // and binding skips it.
        if (maybeBtnRemove == null && view instanceof ViewGroup) {
            ImageButton btn = new ImageButton(parent.getContext());
            // Gets the layout's own id, so the ViewHolder lookup finds the added button the same
            // way.
            btn.setId(R.id.btnRemoveDownload);
            btn.setImageResource(android.R.drawable.ic_menu_delete);
            btn.setColorFilter(Color.WHITE);
            btn.setBackgroundResource(android.R.color.transparent);
            btn.setContentDescription("Remove download");
            btn.setPadding(8,8,8,8);
            ViewGroup root = (ViewGroup) view;
            // append to the root; its layout decides where the button appears
            try {
                // 52 by 52 raw pixels; if adding fails the row simply has no remove button.
                root.addView(btn, new ViewGroup.LayoutParams(52,52));
            } catch (Exception ignored) {}
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stale or out-of-range positions are skipped rather than throwing.
        if (position < 0 || position >= downloadList.size()) return;
        DownloadModel model = downloadList.get(position);
        if (model == null) return;

        // Filename
        if (holder.tvFileName != null) {
            holder.tvFileName.setText(model.getFileName() != null ? model.getFileName() : "Downloading...");
        }

        // Stats
        double downloadedMB = model.getDownloadedBytes() / (1024.0 * 1024.0);
        double totalMB = model.getTotalBytes() / (1024.0 * 1024.0);
        int percentage = model.getOverallPercentage();

        String stats;
        // Without a known total only the downloaded amount is shown, e.g. "Downloaded: 1.5 MB";
        // with one, 1.5 of 10 MB at 15% shows "Downloaded: 1.5 MB / 10.0 MB (15%)".
        if (model.getTotalBytes() > 0) {
            stats = String.format(Locale.US, "Downloaded: %.1f MB / %.1f MB (%d%%)", downloadedMB, totalMB, percentage);
        } else {
            stats = String.format(Locale.US, "Downloaded: %.1f MB", downloadedMB);
        }

        // States are appended with bullet separators, e.g. "… • Paused • " followed by the error
        // text.
        if (model.isPaused()) stats += " \u2022 Paused";
        String err = model.getErrorMessage();
        if (err != null && !err.isEmpty()) stats += " \u2022 " + err;

        if (holder.tvDownloadStats != null) holder.tvDownloadStats.setText(stats);

        // File icon - be defensive if drawables are missing
        String name = model.getFileName() == null ? "" : model.getFileName().toLowerCase(Locale.US);
        if (holder.imgFileType != null) {
            try {
                if (name.endsWith(".mp3")) {
                    holder.imgFileType.setImageResource(R.drawable.ic_mp3_file);
                } else if (name.endsWith(".mp4") || name.endsWith(".mkv")) {
                    holder.imgFileType.setImageResource(R.drawable.ic_mp4_file);
                } else {
                    holder.imgFileType.setImageResource(R.drawable.ic_unknown_file);
                }
            } catch (Exception ignored) {
                // drawable missing is fine - avoid crash
            }
        }

        // Pause/Resume button
        if (holder.btnPauseResume != null) {
            try {
                holder.btnPauseResume.setImageResource(
                        model.isPaused() ? R.drawable.ic_play_arrow : R.drawable.ic_pause
                );
            } catch (Exception ignored) {}

            // isPaused is read again at click time from the same model, so the action follows its
            // current state, not the state at bind time.
            holder.btnPauseResume.setOnClickListener(v -> {
                if (model.isPaused()) {
                    main_download.resumeDownload(v.getContext(), model);
                } else {
                    main_download.pauseDownload(v.getContext(), model);
                }
                // Rebinds this row so the icon and stats show the new paused state; the current
                // position is used because the row may have moved since binding.
                notifyItemChanged(holder.getBindingAdapterPosition());
            });
        }

        // Remove button (confirm)
        if (holder.btnRemove != null) {
            holder.btnRemove.setOnClickListener(v -> confirmRemove(v, model));
        }

        // Long-press item to remove
        holder.itemView.setOnLongClickListener(v -> {
            confirmRemove(v, model);
            return true;
        });

        // Chunk progress
        int[] chunks = model.getChunkProgress();
        if (holder.pb1 != null) holder.pb1.setProgress(chunks[0]);
        if (holder.pb2 != null) holder.pb2.setProgress(chunks[1]);
        if (holder.pb3 != null) holder.pb3.setProgress(chunks[2]);
        if (holder.pb4 != null) holder.pb4.setProgress(chunks[3]);
    }

    /**
     * Cancel closes the dialog with no effect; Remove calls main_download.cancelDownload and shows
     * a toast, and removing the row is left to the list's owner.
     */
    private void confirmRemove(View v, DownloadModel model) {
        new AlertDialog.Builder(v.getContext())
                .setTitle("Remove download?")
                .setMessage(model.getFileName() == null ? "Remove this download from the queue?" : 
                        "Remove \"" + model.getFileName() + "\" from the queue?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, which) -> {
                    // Cancel the download
                    main_download.cancelDownload(v.getContext(), model);
                    Toast.makeText(v.getContext(), "Download removed", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * Fields stay null when the layout lacks the matching id, which is why binding checks each
     * one.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgFileType;
        ImageView btnPauseResume;
        ImageView btnRemove;
        TextView tvFileName, tvDownloadStats;
        ProgressBar pb1, pb2, pb3, pb4;

        ViewHolder(View itemView) {
            super(itemView);
            imgFileType = itemView.findViewById(R.id.imgFileType);
            btnPauseResume = itemView.findViewById(R.id.btnPauseResume);
            btnRemove = itemView.findViewById(R.id.btnRemoveDownload);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            tvDownloadStats = itemView.findViewById(R.id.tvDownloadStats);
            pb1 = itemView.findViewById(R.id.pbChunk1);
            pb2 = itemView.findViewById(R.id.pbChunk2);
            pb3 = itemView.findViewById(R.id.pbChunk3);
            pb4 = itemView.findViewById(R.id.pbChunk4);
        }
    }
}
