// Stand-in (stubs/android) for the me.piruin.quickaction library, which no registry serves; see the README.
package me.piruin.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for the quickaction library: a popup next to a view with a row (orientation 0) or
 * column (1) of actions; a tap on one reports it to the listener and closes the popup. Colours
 * apply to the actions added after they are set.
 */
public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(ActionItem item);
    }

    private static int defaultColor = Color.WHITE;
    private static int defaultTextColor = Color.BLACK;

    private final Context context;
    private final LinearLayout actions;
    private final PopupWindow popup;
    private int textColor = defaultTextColor;
    private OnActionItemClickListener listener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        actions = new LinearLayout(context);
        actions.setOrientation(orientation);
        actions.setBackgroundColor(defaultColor);
        popup = new PopupWindow(actions, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public static void setDefaultColor(int color) {
        defaultColor = color;
    }

    public static void setDefaultTextColor(int color) {
        defaultTextColor = color;
    }

    public void setColorRes(int colorRes) {
        actions.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    public void setTextColorRes(int colorRes) {
        textColor = ContextCompat.getColor(context, colorRes);
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void addActionItem(ActionItem... items) {
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final ActionItem item : items) {
            TextView action = new TextView(context);
            action.setText(item.getTitle());
            action.setTextColor(textColor);
            action.setPadding(padding, padding, padding, padding);
            action.setOnClickListener(v -> {
                popup.dismiss();
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
            actions.addView(action);
        }
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }
}
