package kz.ralledex.app.adapterForList.objected;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payable service of the catalogue: name, icon (relative to logoUrl), id, the service's JSON
 * (with its input fields), and the user's own account for it (paymentID, autoPay) where saved.
 */
public class myPay {
    public String name;
    public String icon;
    public String logoUrl;
    public int id;
    public JSONObject service;
    public String status;
    public Object extra;
    public boolean checked;
    public Integer autoPay;
    public String paymentID;

    public myPay(String name, String icon, String logoUrl, int id, JSONObject service, String status, Object extra, boolean checked, Integer autoPay, String paymentID) {
        this.name = name;
        this.icon = icon;
        this.logoUrl = logoUrl;
        this.id = id;
        this.service = service;
        this.status = status;
        this.extra = extra;
        this.checked = checked;
        this.autoPay = autoPay;
        this.paymentID = paymentID;
    }

    /** A service of the catalogue as a row; its "icon" (in s too) is made absolute with logos. */
    public static myPay ofService(JSONObject s, String logos) throws JSONException {
        String icon = s.getString("icon");
        // Missing name, icon or id throws; missing autoPay or paymentID leaves null.
        return new myPay(s.getString("name"), icon, logos, s.getInt("id"), s.put("icon", logos + icon),
                "none", null, false, s.has("autoPay") ? s.getInt("autoPay") : null, s.optString("paymentID", null));
    }
}
