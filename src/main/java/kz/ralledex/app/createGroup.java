package kz.ralledex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Creates a group chat. For now the screen only opens and names itself.
 */
public class createGroup extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_pending, container, false);
        ((TextView) view.findViewById(R.id.pendingTitle)).setText("Новая группа");
        return view;
    }
}
