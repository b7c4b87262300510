/*
 * Binds AudioModel entries to item_mp3 rows that show the title and an mm:ss duration. Tapping a
 * row starts mp3player with that entry's path and title. The adapter reads the list it was given
 * rather than a copy, so the owner changes that list and then calls a notify method.
 */
package tagalog.moviex;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class Mp3FilesAdapter extends RecyclerView.Adapter<Mp3FilesAdapter.ViewHolder> {

    private final Context context;
    private final List<AudioModel> audioList;

    public Mp3FilesAdapter(Context context, List<AudioModel> audioList) {
        this.context = context;
        this.audioList = audioList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mp3, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AudioModel audio = audioList.get(position);

        holder.tvTitle.setText(audio.getTitle());
        holder.tvDuration.setText(formatDuration(audio.getDuration()));

        // The listener is set again on each bind and captures this position's entry, replacing the
        // one left on a recycled row.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, mp3player.class);
            intent.putExtra("url", audio.getPath());
            intent.putExtra("title", audio.getTitle());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    /**
     * Milliseconds become whole minutes and seconds, and minutes are not capped. For example,
     * "215000" gives "03:35" and "3725000" gives "62:05". A null or non-numeric value gives
     * "00:00".
     */
    private String formatDuration(String rawDuration) {
        try {
            long millis = Long.parseLong(rawDuration);
            long minutes = (millis / 1000) / 60;
            long seconds = (millis / 1000) % 60;
            return String.format("%02d:%02d", minutes, seconds);
        } catch (Exception e) {
            return "00:00";
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvDuration;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvMp3Title);
            tvDuration = itemView.findViewById(R.id.tvMp3Duration);
        }
    }
}
