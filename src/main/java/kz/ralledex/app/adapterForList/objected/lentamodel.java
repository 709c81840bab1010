/*
 * Bundles one item's raw JSON with a default URL string and a nullable Integer play value.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

public class lentamodel {

    public JSONObject data;
    public String defUrl;
    public lentamodel(JSONObject object, String defUrl, Integer play) {
        this.data = object;
        this.defUrl = defUrl;
        this.play = play;
    }

    public Integer play;

}
