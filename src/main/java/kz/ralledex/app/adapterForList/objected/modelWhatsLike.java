/*
 * Holds one row for listMyLikes. A null icon shows the placeholder avatar, and a null comments
 * hides the comment line.
 */
package kz.ralledex.app.adapterForList.objected;

public class modelWhatsLike {
    public String name;
    public String icon;
    public String comments;

    public modelWhatsLike(String name, String icon, String comments){
        this.name = name;
        this.icon = icon;
        this.comments = comments;
    }
}
