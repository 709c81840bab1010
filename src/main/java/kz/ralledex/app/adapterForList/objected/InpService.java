/*
 * Stores the settings of one form input as public fields, copied as given by the constructor,
 * including a QR flag, a mask, bounds and a JSON array of choices.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONArray;

public class InpService {

    public String name;
    public boolean qr;
    public String defaultValue;
    public String type;
    public String placeHolder;
    public String mask;
    /**
     * min and max are boxed, so either can be null. Unboxing one into an int without a check
     * throws NullPointerException.
     */
    public Integer min;
    public Integer max;
    public String function;
    public JSONArray select;

    public InpService(String name, boolean qr, String defaultValue, String type, String placeHolder, String mask, Integer min, Integer max, String function, JSONArray select){
        this.name = name;
        this.qr = qr;
        this.defaultValue = defaultValue;
        this.type = type;
        this.placeHolder = placeHolder;
        this.mask = mask;
        this.min = min;
        this.max = max;
        this.function = function;
        this.select = select;
    }
}
