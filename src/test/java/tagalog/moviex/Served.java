package tagalog.moviex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Serves the app's fixed http(s) addresses from this machine: every http(s) URL the app opens is
 * sent to a local server, which answers by host and path. Also builds the SQLite files it serves.
 */
final class Served {
    // Kept in the system properties, so a test class in another Robolectric sandbox shares them.
    private static final Map<String, byte[]> bodies = global("bodies", new ConcurrentHashMap<>());
    private static final Map<String, Integer> failures = global("failures", new ConcurrentHashMap<>());
    private static final Map<String, CountDownLatch> gates = global("gates", new ConcurrentHashMap<>());
    private static final Set<String> drops = global("drops", ConcurrentHashMap.newKeySet());
    static final List<String> requests = global("requests", new CopyOnWriteArrayList<>());
    private static final AtomicInteger port = global("port", new AtomicInteger());

    private Served() {}

    @SuppressWarnings("unchecked")
    private static <T> T global(String name, T initial) {
        return (T) System.getProperties().computeIfAbsent("served." + name, k -> initial);
    }

    /** Forgets what earlier tests served; starts the server and the URL routing once a JVM. */
    static synchronized void reset() throws IOException {
        bodies.clear();
        failures.clear();
        gates.clear();
        drops.clear();
        requests.clear();
        if (port.get() != 0) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Served::handle);
        server.start();
        port.set(server.getAddress().getPort());
        // Made before the factory is set, so URLs resolved against it keep the JDK's handler.
        URL local = new URL("http://127.0.0.1:" + port.get() + "/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String query = u.getQuery() == null ? "" : "?" + u.getQuery();
                return new URL(local, "/" + u.getHost() + u.getPath() + query).openConnection();
            }
        });
    }

    static void serve(String url, byte[] body) {
        bodies.put(key(url), body);
        failures.remove(key(url));
    }

    static void fail(String url, int status) {
        failures.put(key(url), status);
    }

    /** Sends the first half of url's body at once and the rest slowly, until the gate opens. */
    static CountDownLatch gate(String url) {
        CountDownLatch latch = new CountDownLatch(1);
        gates.put(key(url), latch);
        return latch;
    }

    /** The next request for url gets the first half of its body, then the connection drops. */
    static void drop(String url) {
        drops.add(key(url));
    }

    private static String key(String url) {
        String rest = url.substring(url.indexOf("://") + 3);
        int query = rest.indexOf('?');
        return query < 0 ? rest : rest.substring(0, query);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                + (range == null ? "" : " " + range));
        byte[] body = bodies.get(path);
        Integer failure = failures.get(path);
        if (failure != null || body == null) {
            exchange.sendResponseHeaders(failure != null ? failure : 404, -1);
            exchange.close();
            return;
        }
        if (drops.remove(path)) {
            // Chunked, so the client sees the connection end before the body does.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("Dropped");
        }
        int from = 0;
        int to = body.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Integer.parseInt(ends[0]);
            if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        if (path.endsWith(".mp4")) exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        int length = to - from + 1;
        exchange.sendResponseHeaders(range != null ? 206 : 200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            CountDownLatch gate = range == null ? gates.get(path) : null;
            if (gate != null) {
                int sent = length / 2;
                out.write(body, from, sent);
                out.flush();
                // Then a slow network: a little every 50 ms until the gate opens.
                while (!gate.await(50, TimeUnit.MILLISECONDS) && sent < length) {
                    int piece = Math.min(512, length - sent);
                    out.write(body, from + sent, piece);
                    out.flush();
                    sent += piece;
                }
                out.write(body, from + sent, length - sent);
            } else {
                out.write(body, from, length);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as a paused download does.
        }
    }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app started last, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lays the list out as a screen would and returns the view of its row at position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The app's fragment of that type, wherever it is hosted. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /** Builds an SQLite file from SQL statements and returns its bytes. */
    static byte[] sqlite(String... statements) throws IOException {
        File file = File.createTempFile("served", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) db.execSQL(sql);
        db.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }
}
