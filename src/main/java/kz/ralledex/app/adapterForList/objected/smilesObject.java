/*
 * Wraps a raw JSON array, kept by reference without copying.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONArray;

public class smilesObject {
    public JSONArray ob;
    public smilesObject(JSONArray jsonArray) {
        this.ob = jsonArray;
    }
}
