/*
 * Wraps one history entry as a raw JSON object, with no parsing or checks.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

public class Hostory {
    public JSONObject data;
    public Hostory(JSONObject data){
        this.data = data;
    }
}
