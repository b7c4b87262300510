/*
 * Downloads a SQLite file of video records over HTTP on a background thread and saves it in app
 * storage. It then reads every row in random order into VideoItem objects and hands either the
 * list or the failure to a DbCallback on the main thread. Each loadVideos call downloads a fresh
 * copy, and no earlier data is reused.
 */
package tagalog.moviex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShortsRepository {

    private static final String GITHUB_DB_URL = "https://db-host.example/shortvid-v2.db";
    /**
     * Static, so all repository instances share one pool, and each loadVideos call runs as a
     * separate task.
     */
    private static final ExecutorService loader = Executors.newCachedThreadPool();
    private final Context context;
    private final File dbFile;

    public interface DbCallback {
        void onSuccess(List<VideoItem> videos);
        void onError(Exception e);
    }

    public ShortsRepository(Context context) {
        this.context = context;
        this.dbFile = new File(context.getFilesDir(), "shortvid-v2.db");
    }

    public void loadVideos(DbCallback callback) {
        // Each call runs on a thread of one shared pool, whose idle threads end. Both callbacks are
        // posted back to the main thread.
        loader.execute(() -> {
            try {
                // The previous copy is deleted before downloading, so a failed download leaves no
                // local file.
                if (dbFile.exists()) {
                    dbFile.delete();
                }

                // Random query parameter bypasses CDN caching
                String cacheBustingUrl = GITHUB_DB_URL + "?nocache=" + UUID.randomUUID();
                URL url = new URL(cacheBustingUrl);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                // These headers and setUseCaches(false) ask caches along the way not to serve a
                // stored copy. Both timeouts are 10 s, and a timeout throws into the catch below,
                // which leads to onError.
                httpConn.setRequestProperty("Cache-Control","no-cache, no-store, must-revalidate");
                httpConn.setRequestProperty("Pragma", "no-cache");
                httpConn.setUseCaches(false);
                httpConn.setConnectTimeout(10000);
                httpConn.setReadTimeout(10000);

                httpConn.connect();

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Copies the body in 2,048-byte chunks until read returns -1. The connection
                    // is disconnected whether or not the copy succeeds.
                    try (InputStream is = httpConn.getInputStream(); FileOutputStream fos = new FileOutputStream(dbFile)) {
                        byte[] buffer = new byte[2048];
                        int length;

                        while ((length = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, length);
                        }
                    } finally {
                        httpConn.disconnect();
                    }

                    List<VideoItem> videoList = new ArrayList<>();
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(
                            dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);

                    // The column order in the SELECT fixes the cursor indexes 0 to 3 used below,
                    // and ORDER BY RANDOM() gives a new order on every load.
                    String query = "SELECT id, title, video_url, categories FROM video ORDER BY RANDOM()";
                    Cursor cursor = db.rawQuery(query, null);

                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String title = cursor.getString(1);
                        String videoUrl = cursor.getString(2);
                        String category = cursor.getString(3);
                        videoList.add(new VideoItem(id, title, videoUrl, category));
                    }

                    cursor.close();
                    db.close();

                    // Posted to the main thread so callers can update views inside onSuccess.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(videoList));
                } else {
                    // A non-200 status is turned into an exception, so it takes the same onError
                    // path as network and database failures.
                    throw new Exception("HTTP Error: " + httpConn.getResponseCode() + " " + httpConn.getResponseMessage());
                }

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(e));
            }
        });
    }
}
