/*
 * Hosts two music fragments in one container, the device list shown and the online list hidden,
 * and switches which is visible when a tab is selected. Every keystroke in the search box sends
 * the lowercased text to both fragments, so each stays filtered when shown. If the audio-read
 * permission is missing it is requested, and a grant makes the device list load again.
 */
package tagalog.moviex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

/**
 * Music lists: the device's mp3 files and the online list as two tabs, with one search box over
 * both.
 */
public class mp3files extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to pick out this request's answer.
     */
    private static final int PERMISSION_REQUEST_AUDIO = 201;

    private LocalMusicFragment localFragment;
    private OnlineMusicFragment onlineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3files);

        // Only a fresh start adds the fragments; commitNow applies the transaction before the tab
        // and search listeners can use them.
        if (savedInstanceState == null) {
            localFragment = new LocalMusicFragment();
            onlineFragment = new OnlineMusicFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.musicContainer, localFragment, "local")
                    .add(R.id.musicContainer, onlineFragment, "online")
                    .hide(onlineFragment)
                    .commitNow();
        } else {
            // After recreation the fragment manager restores both fragments, so they are found by
            // tag instead of being added again.
            localFragment = (LocalMusicFragment) getSupportFragmentManager().findFragmentByTag("local");
            onlineFragment = (OnlineMusicFragment) getSupportFragmentManager().findFragmentByTag("online");
        }

        TabLayout tabs = findViewById(R.id.tabMusic);
        tabs.addTab(tabs.newTab().setText("On this device"));
        tabs.addTab(tabs.newTab().setText("Online"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the device list and hides the online one; tab 1 does the reverse.
                Fragment shown = tab.getPosition() == 0 ? localFragment : onlineFragment;
                Fragment hidden = tab.getPosition() == 0 ? onlineFragment : localFragment;
                getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        EditText etSearch = findViewById(R.id.etSearchMusic);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().toLowerCase();
                localFragment.filter(query);
                onlineFragment.filter(query);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // From API 33, audio files need READ_MEDIA_AUDIO; earlier versions use
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Asked only when not yet granted; the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result leaves the device list as it is.
        if (requestCode == PERMISSION_REQUEST_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            localFragment.loadLocalAudioFiles();
        }
    }
}
