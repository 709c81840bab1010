package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

/**
 * Wraps one contacts group as raw JSON.
 */
public class contactsGroup {
    public JSONObject obg;
    public contactsGroup(JSONObject jsonObject) {
        this.obg= jsonObject;
    }
}
