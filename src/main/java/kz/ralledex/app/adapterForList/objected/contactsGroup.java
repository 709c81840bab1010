package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

/**
 * One member of a group, as the raw JSON the server lists it with.
 */
public class contactsGroup {
    public JSONObject obg;
    public contactsGroup(JSONObject jsonObject) {
        this.obg= jsonObject;
    }
}
