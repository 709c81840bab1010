/*
 * Holds one category as a name, an icon string and a JSON array of entries, all public and set
 * once by the constructor.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONArray;

public class CategoryService {
    public String name;
    public String icon;
    public JSONArray servicess;

    public CategoryService(String name, String icon, JSONArray servicess){
        this.name = name;
        this.icon = icon;
        this.servicess = servicess;
    }
}
