/*
 * Fetches catalogue items through exoplay.fetchDatabaseItems and lists them with SearchAdapter,
 * where a tap hands the item to anime_list.openItem. The status text stays on screen until a
 * result arrives. It then shows either an empty-list message or the error string, and it is hidden
 * only when items came back. Both callbacks switch to the UI thread before they touch any views.
 */
package tagalog.moviex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The newest catalogue items, as exoplay's folder button shows them, as a screen of its own.
 */
public class whats_new extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whats_new);

        TextView tvStatus = findViewById(R.id.tvStatus);
        RecyclerView rvWhatsNewList = findViewById(R.id.rvWhatsNewList);
        rvWhatsNewList.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // This sheet is created without newInstance, so it opens with no preset category.
        findViewById(R.id.btnSearch).setOnClickListener(v ->
                new SearchBottomSheetDialogFragment().show(getSupportFragmentManager(), "search_popup"));

        exoplay.fetchDatabaseItems(this, new exoplay.WhatsNewDataCallback() {
            @Override
            public void onSuccess(List<AnimeItem> items) {
                // Views may only be changed on the main thread, and the callback gives no promise
                // of which thread it arrives on.
                runOnUiThread(() -> {
                    // An empty result keeps the status visible with a message and sets no adapter,
                    // so the list stays blank.
                    if (items.isEmpty()) {
                        tvStatus.setText("No items found.");
                        return;
                    }
                    tvStatus.setVisibility(View.GONE);
                    rvWhatsNewList.setAdapter(new SearchAdapter(items,
                            item -> anime_list.openItem(whats_new.this, item)));
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> tvStatus.setText("Error: " + error));
            }
        });
    }
}
