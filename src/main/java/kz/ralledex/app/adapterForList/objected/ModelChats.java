package kz.ralledex.app.adapterForList.objected;

import org.json.JSONObject;

/**
 * One chat row in the chat list, with the last message's text, type, status, date and sum.
 */
public class ModelChats {
    public int id;
    public String name;
    public String lastMessage;
    public String lastMessageType;
    public int lastMessageStatus;
    public String lastMessageDate;
    public String avatar;
    public int typeFragment;
    /**
     * Boxed types for printing and lastMessageSumm allow null, so unboxing them without a check
     * can throw.
     */
    public Boolean printing;
    /**
     * userInfo keeps the raw JSON for the chat partner.
     */
    public JSONObject userInfo;
    public String tipicalChat;
    public String lastVisit;
    public Integer lastMessageSumm;
    public String inOute;
    public ModelChats(int id, String name, String lastMessage, String lastMessageType, int lastMessageStatus, String lastMessageDate, String avatar, int typeFragment, Boolean printing, JSONObject userInfo, String tipicalChat, String lastVisit, Integer lastMessageSumm, String inOute){

        this.id = id;
        this.name = name;
        this.lastMessage = lastMessage;
        this.lastMessageType = lastMessageType;
        this.lastMessageStatus = lastMessageStatus;
        this.lastMessageDate = lastMessageDate;
        this.avatar = avatar;
        this.typeFragment = typeFragment;
        this.printing = printing;
        this.userInfo = userInfo;
        this.tipicalChat = tipicalChat;
        this.lastVisit = lastVisit;
        this.lastMessageSumm = lastMessageSumm;
        this.inOute  = inOute;
    }
}
