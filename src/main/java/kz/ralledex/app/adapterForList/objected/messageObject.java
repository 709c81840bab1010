/*
 * Wraps one message as a raw JSON object, with no parsing.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

public class messageObject {

    public JSONObject msg;
    public messageObject(JSONObject msg) {
        this.msg = msg;
    }
}
