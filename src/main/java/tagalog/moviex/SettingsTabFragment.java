/*
 * Inflates the notification_action_tombstone layout as this tab's view and gives its btnClose and
 * btnBackList views, when the layout has them, click listeners whose bodies run no code.
 */
package tagalog.moviex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SettingsTabFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_action_tombstone, container, false);

        View btnClose = view.findViewById(R.id.btnClose);
        View btnBackList = view.findViewById(R.id.btnBackList);

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> {});
        }
        if (btnBackList != null) {
            btnBackList.setOnClickListener(v -> {});
        }

        return view;
    }
}
