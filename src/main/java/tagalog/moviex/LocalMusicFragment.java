/*
 * Lists the device's MP3 music files in a RecyclerView built in code, with no layout file.
 * loadLocalAudioFiles queries MediaStore for audio flagged as music, sorted by title. It keeps the
 * rows whose path ends in .mp3 in allAudioList and copies them into filteredAudioList, which the
 * adapter reads directly. filter rebuilds filteredAudioList from allAudioList by title. Both
 * methods finish with notifyDataSetChanged.
 */
package tagalog.moviex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicFragment extends Fragment {

    /**
     * Both lists are only cleared and refilled, never replaced. The adapter holds the
     * filteredAudioList object itself, so a new list would never reach it.
     */
    private final List<AudioModel> allAudioList = new ArrayList<>();
    private final List<AudioModel> filteredAudioList = new ArrayList<>();
    private RecyclerView recyclerView;
    private Mp3FilesAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new Mp3FilesAdapter(requireContext(), filteredAudioList);
        recyclerView.setAdapter(adapter);

        loadLocalAudioFiles();

        return recyclerView;
    }

    public void loadLocalAudioFiles() {
        // getContext is null when the fragment is detached. In that case the method returns and
        // leaves both lists as they were.
        if (getContext() == null)
            return;

        allAudioList.clear();
        filteredAudioList.clear();

        ContentResolver contentResolver = requireContext().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

        Cursor cursor = contentResolver.query(uri, null, selection, null, sortOrder);

        // moveToFirst is false on an empty result, so the loop is skipped and both lists end up
        // empty.
        if (cursor != null && cursor.moveToFirst()) {
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            do {
                String title = cursor.getString(titleColumn);
                String path = cursor.getString(dataColumn);
                String duration = cursor.getString(durationColumn);

                // The match is case-sensitive on the path. For example, "a/song.mp3" is kept,
                // while "a/song.MP3" and "a/song.m4a" are dropped.
                if (path != null && path.endsWith(".mp3")) {
                    AudioModel model = new AudioModel(title, path, duration);
                    allAudioList.add(model);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // A reload always shows the full list, so any query applied earlier is dropped.
        filteredAudioList.addAll(allAudioList);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void filter(String query) {
        filteredAudioList.clear();
        // The query must be non-null and is used as given, against lowercased titles. For example,
        // "Love Song" matches "love" but not "Love". An empty query restores every entry, and
        // entries with a null title never match.
        if (!query.isEmpty()) {
            for (AudioModel item : allAudioList) {
                if (item.getTitle() != null && item.getTitle().toLowerCase().contains(query)) {
                    filteredAudioList.add(item);
                }
            }
        } else {
            filteredAudioList.addAll(allAudioList);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
