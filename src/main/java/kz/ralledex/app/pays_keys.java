/*
 * Wires three buttons to one listener, which opens the top-up, payments or transfer history screen
 * in fr_place with a back-stack entry.
 */
package kz.ralledex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The wallet, opened after the PIN check: ways into the top-up, the payments and the transfer
 * history.
 */
public class pays_keys extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pays_keys, container, false);
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chosen by button id: walletTopUp and walletPays have their own screens, and any
                // other id, here walletTransfers, opens the history.
                Fragment screen = v.getId() == R.id.walletTopUp ? new addBalancedFragments()
                        : v.getId() == R.id.walletPays ? new allPays() : new history_transaction_contacts();
                // The back-stack entry lets Back return to the wallet.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fr_place, screen).addToBackStack(null).commit();
            }
        };
        view.findViewById(R.id.walletTopUp).setOnClickListener(open);
        view.findViewById(R.id.walletPays).setOnClickListener(open);
        view.findViewById(R.id.walletTransfers).setOnClickListener(open);
        return view;
    }
}
