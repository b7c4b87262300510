/*
 * Shows the search sheet on first creation, with the TARGET extra as its preset category, and
 * finishes the activity as soon as a fragment detaches, so the activity exists only as a host for
 * the sheet.
 */
package tagalog.moviex;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Opens the catalogue search with the category in TARGET typed in, and closes with the sheet.
 */
public class search extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This listener hears every fragment this manager holds, not only the sheet; the false
        // argument leaves out nested child fragments. A detach during a configuration change is
        // ignored, so the activity stays alive to show the restored sheet.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                        if (!isChangingConfigurations()) finish();
                    }
                }, false);
        // Only on first creation: after recreation the fragment manager restores the sheet itself,
        // and showing it again would stack a second copy.
        if (savedInstanceState == null) {
            SearchBottomSheetDialogFragment.newInstance(getIntent().getStringExtra("TARGET"))
                    .show(getSupportFragmentManager(), "search_popup");
        }
    }
}
