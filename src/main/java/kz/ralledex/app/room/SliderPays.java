package kz.ralledex.app.room;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A cached payment slide; MyDao_Impl reads and writes the fields directly.
 */
@Entity
public class SliderPays {
    /**
     * Left at 0 before insert, Room assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
    public String icon;
    public String defoultUrl;
    public String ids;
    public String dataForPay;
    public Integer type;
    public String iconForAll;
}
