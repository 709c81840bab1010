/*
 * Gives other classes the server endpoints and two per-user values: the address getters return
 * fields set when the instance is built, while getMyid and returnUniq read and parse the stored
 * user JSON again on every call.
 */
package kz.ralledex.app;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the server addresses (system properties, production values by default) and reads user
 * fields from the "UserInfo" JSON stored in the "MY_PREFERENCESS" preferences file.
 */
public class configApp {

    Activity act;
    /**
     * The system properties are read as each instance is built, so a property set later affects
     * only instances created after it.
     */
    public String domain = System.getProperty("ralledex.domain", "https://api.service.example/api/v2/");
    public String wssdomain = System.getProperty("ralledex.wssdomain", "wss://chat.service.example:31057/");

    /**
     * Returned unchanged by returnUniq when the stored JSON cannot be read or lacks "unique".
     */
    public String unique = "";
    public String defLogoUrl = System.getProperty("ralledex.logos", "https://api.service.example/logos/");
    public String myId = "";

    public configApp(Activity act) {
        this.act = act;
    }

    public String getLogosUrl() {
        return defLogoUrl;
    }

    public String returnDomain() {
        return domain;
    }

    public String returnWssDomain() {
        return wssdomain;
    }

    public String getMyid() {
        final SharedPreferences sPref = act.getSharedPreferences("MY_PREFERENCESS", Activity.MODE_PRIVATE);
        final String userInfo = sPref.getString("UserInfo", "");

        try {
            final JSONObject jsonObject = new JSONObject(userInfo);
            // On failure the previous myId is returned, which is "" on a fresh instance.
            myId = jsonObject.getString("ID");
        } catch (JSONException | NullPointerException err) {
            err.printStackTrace();
        }
        return myId;
    }

    public String returnUniq() {
        final SharedPreferences sPref = act.getSharedPreferences("MY_PREFERENCESS", Activity.MODE_PRIVATE);
        final String userInfo = sPref.getString("UserInfo", "");


        try {
            final JSONObject jsonObject = new JSONObject(userInfo);
            unique = jsonObject.getString("unique");
        } catch (JSONException | NullPointerException err) {
            err.printStackTrace();
        }
        return unique;
    }
}
