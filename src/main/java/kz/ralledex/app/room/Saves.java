/*
 * Room entity whose columns are all strings except the integer key, each read and written by Room
 * through its getter and setter pair.
 */
package kz.ralledex.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The single cache row: balances, courses and the last chat list reply.
 */
@Entity
public class Saves {
    private String courses;
    private String lastChats;
    private String balance;
    private String balanceInBlock;
    private String USD;
    private String EUR;
    private String RUB;
    /**
     * Room treats an id of 0 as unset on insert and lets SQLite assign a new key, so a freshly
     * built object that is inserted becomes a new row unless its id is set first.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    public String getCourses() { return courses; }
    public void setCourses(String courses) { this.courses = courses; }
    public String getLastChats() { return lastChats; }
    public void setLastChats(String lastChats) { this.lastChats = lastChats; }
    public String getBalance() { return balance; }
    public void setBalance(String balance) { this.balance = balance; }
    public String getBalanceInBlock() { return balanceInBlock; }
    public void setBalanceInBlock(String balanceInBlock) { this.balanceInBlock = balanceInBlock; }
    public String getUSD() { return USD; }
    public void setUSD(String USD) { this.USD = USD; }
    public String getEUR() { return EUR; }
    public void setEUR(String EUR) { this.EUR = EUR; }
    public String getRUB() { return RUB; }
    public void setRUB(String RUB) { this.RUB = RUB; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
}
