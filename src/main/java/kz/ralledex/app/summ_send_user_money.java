package kz.ralledex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Sends an amount of money to the user or group of its arguments. For now the screen only opens and names itself.
 */
public class summ_send_user_money extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_pending, container, false);
        ((TextView) view.findViewById(R.id.pendingTitle)).setText("Перевод денег");
        return view;
    }
}
