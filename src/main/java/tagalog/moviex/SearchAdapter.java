/*
 * Shows search results as rows with a title, a readable category label and a poster, and passes a
 * clicked item to the listener. A poster path that is empty shows a placeholder, an http or https
 * URL is loaded in the background through a disk cache, and any other path is read from the app's
 * assets on the calling thread. Background results are matched to their row through the
 * ImageView's tag, so a recycled row does not show another item's poster.
 */
package tagalog.moviex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    /**
     * Static, so all adapter instances share one pool; a cached pool makes threads as needed and
     * reuses idle ones.
     */
    private static final ExecutorService posterLoader = Executors.newCachedThreadPool();
    private List<AnimeItem> list;
    private OnItemClickListener listener;

    public interface OnItemClickListener { void onItemClick(AnimeItem anime); }

    public SearchAdapter(List<AnimeItem> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AnimeItem item = list.get(position);

// Any category not matched below keeps "FREE"; cat must be non-null since equals is called on it.
String categoryLabel = "FREE";
        if(item.cat.equals("yt")){
            categoryLabel = "YouTube Channel";
        }else
            if(item.cat.equals("non")){
                categoryLabel = "Non-Tagalogize Videos, Original videos, may include english sub";
            } else if(item.cat.equals("tagalog-movies")){
                categoryLabel = "Tagalog Movies, Tagalog Dub";
            } else if(item.cat.equals("tagalog-series")){
                categoryLabel = "Tagalog Series, TV, Tagalog Dub";
            }
        holder.tvTitle.setText(item.title);
        holder.tvCat.setText(categoryLabel);

        // Default placeholder; no poster load still under way is for this item.
        holder.imgPoster.setImageResource(R.drawable.empty_list22);
        holder.imgPoster.setTag(null);

        // Null becomes empty and surrounding spaces are removed before the source is chosen.
        String imgPath = (item.img != null) ? item.img.trim() : "";
        if (imgPath.isEmpty()) {
            holder.imgPoster.setImageResource(R.drawable.empty_list22);
        } else if (imgPath.startsWith("http://") || imgPath.startsWith("https://")) {
            loadCachedOnlineImage(imgPath, holder.imgPoster);
        } else {
            loadAssetImage(imgPath, holder.imgPoster);
        }

        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    private void loadAssetImage(String path, ImageView imageView) {
        try {
            // Asset paths are relative, so one leading slash is dropped, e.g. "/posters/a.jpg"
            // becomes "posters/a.jpg".
            String cleanPath = path.startsWith("/") ? path.substring(1) : path;
            InputStream is = imageView.getContext().getAssets().open(cleanPath);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            // An undecodable asset shows empty_list, while a missing or unreadable one lands in
            // the catch and shows empty_list22.
            if (bitmap != null) imageView.setImageBitmap(bitmap);
            else imageView.setImageResource(R.drawable.empty_list);
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.empty_list22);
        }
    }

    private void loadCachedOnlineImage(String urlStr, ImageView imageView) {
        Context context = imageView.getContext().getApplicationContext();
        // The cache file name is the URL's String hash code followed by ".jpg".
        String fileName = urlStr.hashCode() + ".jpg";
        File cacheFile = new File(context.getCacheDir(), fileName);
        // Poster loads share one pool whose idle threads end; they run in parallel and may finish
        // in any order, so a result is shown only while the view still waits for that URL.
        imageView.setTag(urlStr);
        posterLoader.execute(() -> {
            Bitmap bitmap = null;
            // A cache hit skips the network; a cache file that fails to decode falls through to a
            // download, which overwrites it.
            if (cacheFile.exists()) bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap == null) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    // Any response other than 200 leaves bitmap null, so the placeholder is shown.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream is = conn.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(is);
                        }
                        if (bitmap != null) {
                            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                                // The image is stored as JPEG at quality 90, whatever format it
                                // was downloaded in.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }

            Bitmap finalBitmap = bitmap;
            // Views may only be touched on the main thread, and tags are only set there, so the
            // check below sees the row's latest state.
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the row was rebound meanwhile its tag is null or a different URL, and this
                // result is discarded.
                if (!urlStr.equals(imageView.getTag())) return;
                if (finalBitmap != null) imageView.setImageBitmap(finalBitmap);
                else imageView.setImageResource(R.drawable.empty_list22);
            });
        });
    }

    @Override
    public int getItemCount() { return list.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;TextView tvCat;
        ImageView imgPoster;
        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvAnimeTitle);
            tvCat = itemView.findViewById(R.id.tvAnimeCat);
            imgPoster = itemView.findViewById(R.id.imgPoster);
        }
    }
}
