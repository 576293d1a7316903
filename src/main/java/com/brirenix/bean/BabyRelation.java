/*
 * Holds one relation between a user and a baby, with contact and display fields. toString gives a
 * log line with the relation name, and getTip chooses a hint to display.
 */
package com.brirenix.bean;

import com.brirenix.common.RelationType;
import com.brirenix.util.StringUtil;

public class BabyRelation {
    public int userId;
    public String mobile;
    public String nick;
    public String head;
    public String remark;
    public String babyName;
    public int babyId;
    public int status;
    public int telNum;
    public int relationType;
    public String platform;

    public boolean isIndex = false;

    @Override
    public String toString() {
        return "babyid : " + babyId + ", babyName : " + babyName
                + ", remark : " + remark + ", relationType : "
                + RelationType.getRelation(relationType);
    }

    /**
     * The mobile number wins when present. Otherwise the text for the platform comes from
     * RelativeInfo.getPlatFormString, and a null or empty value there becomes "". The method
     * therefore never returns null.
     */
    public String getTip() {
        String tip = "";
        if (!StringUtil.isEmpty(mobile)) {
            tip = mobile;
        } else {
            tip = RelativeInfo.getPlatFormString(platform);
            if (StringUtil.isEmpty(tip)) {
                tip = "";
            }
        }
        return tip;
    }
}
