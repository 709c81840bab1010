/*
 * Pairs an image URL and a name with a raw JSON object, plus an optional video URL.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

public class MyModel {
    /**
     * This field is not final, unlike the others, because the three-argument constructor leaves it
     * unset. getVideo_url therefore returns null for items built that way.
     */
    private String video_url;
    private final String image_url;
    private final String name;
    private JSONObject ob;

    public MyModel(String video_url, String image_url, String name, JSONObject ob){
        this.video_url = video_url;
        this.image_url = image_url;
        this.name = name;
        this.ob = ob;
    }
    public MyModel(String image_url, String name, JSONObject ob){
        this.image_url = image_url;
        this.name = name;
        this.ob = ob;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getName() {
        return name;
    }

    public JSONObject getOb() {
        return ob;
    }
}
