/*
 * Carries the summary for one chat. It holds an id and name, the last message with its type,
 * status and date, an avatar, a group or channel id, printing and unread state, raw user info, a
 * chat type, last visit and a direction string, all public and set once by the constructor.
 */
package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

public class ModelChats {
    public int id;
    public String name;
    public String lastMessage;
    public String lastMessageType;
    public int lastMessageStatus;
    public String lastMessageDate;
    public String avatar;
    public int groupOrChannelId;
    /**
     * Boxed types for printing and unread allow null, so unboxing them without a check
     * can throw.
     */
    public Boolean printing;
    public JSONObject userInfo;
    public String chatType;
    public String lastVisit;
    public Integer unread;
    public String inOut;
    /**
     * Many of the parameters are adjacent Strings, so passing them in the wrong order still
     * compiles and silently fills the wrong fields.
     */
    public ModelChats(int id, String name, String lastMessage, String lastMessageType, int lastMessageStatus, String lastMessageDate, String avatar, int groupOrChannelId, Boolean printing, JSONObject userInfo, String chatType, String lastVisit, Integer unread, String inOut){

        this.id = id;
        this.name = name;
        this.lastMessage = lastMessage;
        this.lastMessageType = lastMessageType;
        this.lastMessageStatus = lastMessageStatus;
        this.lastMessageDate = lastMessageDate;
        this.avatar = avatar;
        this.groupOrChannelId = groupOrChannelId;
        this.printing = printing;
        this.userInfo = userInfo;
        this.chatType = chatType;
        this.lastVisit = lastVisit;
        this.unread = unread;
        this.inOut  = inOut;
    }
}
