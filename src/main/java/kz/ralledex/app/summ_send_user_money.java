/*
 * Builds a payee header from the fragment arguments: name and phone, optional colours, and an
 * avatar if one is given. On Send, the typed amount is checked to be a positive number. It is then
 * wrapped in a sendMessage command and pushed through the shared chat.wp socket. On success the
 * fragment pops itself from the back stack; on failure it stays open so the user can try again.
 */
package kz.ralledex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.math.BigDecimal;

import kz.ralledex.app.adapterForList.adapter.ContactsAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an amount of money to the user (type "chat") or group (type "group") of its arguments:
 * a chat message [MONEY]amount[/MONEY] over chat.wp, which the server books as a transfer.
 */
public class summ_send_user_money extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summ_send_user_money, container, false);
        Bundle args = getArguments();
        TextView name = view.findViewById(R.id.moneyName);
        name.setText(args.getString("name"));
        ((TextView) view.findViewById(R.id.moneyPhone)).setText(args.getString("phone"));
        try {
            // A colour string that is missing or cannot be parsed throws and is caught, leaving
            // the layout's colours. If the background fails, the text colour is skipped as well.
            view.findViewById(R.id.moneyHeader).setBackgroundColor(Color.parseColor(args.getString("colorBack")));
            name.setTextColor(Color.parseColor(args.getString("colorText")));
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        String avatar = args.getString("avatar");
        if (avatar != null && !avatar.isEmpty()) {
            // The avatar is cut to a 120×120 circle, with ic_noava on a load error. A null or
            // empty avatar leaves the layout's default image.
            Picasso.get().load(avatar).resize(120, 120).transform(new ContactsAdapter.CircleTransform()).centerCrop()
                    .error(R.drawable.ic_noava).into((ImageView) view.findViewById(R.id.moneyAvatar));
        }
        EditText summ = view.findViewById(R.id.moneySumm);
        view.findViewById(R.id.moneySend).setOnClickListener(v -> {
            String amount = summ.getText().toString().trim();
            try {
                // BigDecimal throws on empty or non-numeric text, and zero or negative amounts are
                // rethrown as the same exception, so one toast covers every bad input. The amount
                // is sent as typed after trimming, so "1e3" passes and goes out as
                // [MONEY]1e3[/MONEY].
                if (new BigDecimal(amount).signum() <= 0) {
                    throw new NumberFormatException(amount);
                }
                // Type "group" puts the id under groupID; any other type puts it under toID.
                JSONObject data = new JSONObject().put("fromID", new configApp(getActivity()).getMyid())
                        .put("group".equals(args.getString("type")) ? "groupID" : "toID", args.getString("id"))
                        .put("message", "[MONEY]" + amount + "[/MONEY]");
                // A null socket, or send returning false, counts as no connection.
                if (chat.wp != null && chat.wp.send(new JSONObject().put("cmd", "sendMessage").put("data", data).toString())) {
                    Toast.makeText(getContext(), "Перевод отправлен", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getContext(), "Нет связи с сервером", Toast.LENGTH_LONG).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Введите сумму перевода", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        return view;
    }
}
