// Stand-in (stubs/android) for the me.piruin.quickaction library, which no registry serves; see the README.
package me.piruin.quickaction;

/**
 * Stand-in for the quickaction library's item: one action of a QuickAction popup.
 */
public class ActionItem {
    private final int actionId;
    private final String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }
}
