/*
 * Parses the user's baby-list reply into a BabyResult, stores the items through
 * BabyTable.updateBabyItems, and answers queries over the list. hasData, containsBaby,
 * getFirstBaby and getFirstBabyItem count an item only when it has a baby with a positive id and a
 * userRelation whose status is not 3. getBabyItem and getUnLookBaby first require a SUCCESS
 * rescode. getUserType sorts the user into a category from the relation statuses.
 */
package com.brirenix.bean;

import com.brirenix.analytics.UserType;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BabyResult {
    public int rescode;
    public ArrayList<BabyItem> babyItemList;

    /**
     * Same policy as BabyItem.parseJsonArray: null elements are skipped, and an exception anywhere
     * yields an empty list, never null.
     */
    private static ArrayList<BabyItem> parseJsonArray(JSONArray ja) {
        ArrayList<BabyItem> result = new ArrayList<BabyItem>();
        if (ja != null) {
            try {
                for (int i = 0; i < ja.length(); i++) {
                    BabyItem babyItem = BabyItem.parseJsonObject(ja.optJSONObject(i));
                    if (babyItem != null) {
                        result.add(babyItem);
                    }
                }
            } catch (Exception e) {
                result = new ArrayList<BabyItem>();
            }
        }
        return result;
    }
    
    /**
     * babyItemList stays null unless rescode is SUCCESS. The table write runs before the method
     * returns, and an exception from it or from parsing turns the result into ERROR_REQ.
     */
    public static BabyResult parseString(String result) {
        BabyResult babyResult = new BabyResult();
        if (StringUtil.isEmpty(result)) {
            babyResult.rescode = RescodeType.ERROR_REQ;
        } else {
            try {
                JSONObject jo = new JSONObject(result);
                babyResult.rescode = jo.optInt("rescode");
                if (babyResult.rescode == RescodeType.SUCCESS) {
                    JSONArray babiesJA = jo.optJSONArray("babies");
                    ArrayList<BabyItem> babyItemList = parseJsonArray(babiesJA);
                    babyResult.babyItemList = babyItemList;
                    BabyTable.updateBabyItems(babyItemList);
                }
            } catch (Exception e) {
                babyResult.rescode = RescodeType.ERROR_REQ;
            }
        }
        return babyResult;
    }

    /**
     * True only if at least one item passes the usable-item filter. For example, a list whose
     * single item has relation status 3 gives false.
     */
    public boolean hasData() {
        if (babyItemList != null && babyItemList.size() > 0) {
            for (int i = 0; i < babyItemList.size(); i++) {
                BabyItem babyItem = babyItemList.get(i);
                if (babyItem.baby != null && babyItem.baby.id > 0 && babyItem.userRelation != null && babyItem.userRelation.status != 3)
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Uses the same filter as hasData before comparing ids. A baby present only with relation
     * status 3 is reported as not contained.
     */
    public boolean containsBaby(int babyId) {
        if (babyItemList != null && babyItemList.size() > 0) {
            for (int i = 0; i < babyItemList.size(); i++) {
                BabyItem babyItem = babyItemList.get(i);
                if (babyItem.baby != null && babyItem.baby.id > 0 && babyItem.userRelation != null && babyItem.userRelation.status != 3)
                    if (babyItem.baby.id == babyId) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Positional lookup with no relation-status check, so an item with status 3 can be returned.
     * The caller must pass a non-negative index. Null comes back when the index is past the end or
     * the baby has no positive id.
     */
    public Baby getBaby(int index) {
        Baby baby = null;
        if (babyItemList != null && babyItemList.size() > index) {
            BabyItem babyItem = babyItemList.get(index);
            if (babyItem != null && babyItem.baby != null && babyItem.baby.id > 0) {
                baby = babyItem.baby;
            }
        }
        return baby;
    }

    /**
     * Walks the list in order and returns the baby of the first usable item, or null if none
     * qualifies.
     */
    public Baby getFirstBaby() {
        Baby firstBaby = null;
        if (babyItemList != null && babyItemList.size() > 0) {
            for (int i = 0; i < babyItemList.size(); i++) {
                BabyItem babyItem = babyItemList.get(i);
                if (babyItem.baby != null && babyItem.baby.id > 0 && babyItem.userRelation != null && babyItem.userRelation.status != 3) {
                    firstBaby = babyItem.baby;
                    break;
                }
            }
        }
        return firstBaby;
    }

    /**
     * Same scan as getFirstBaby, but it returns the whole item so the caller also gets its
     * userRelation.
     */
    public BabyItem getFirstBabyItem() {
        BabyItem item = null;
        if (babyItemList != null && babyItemList.size() > 0) {
            for (int i = 0; i < babyItemList.size(); i++) {
                BabyItem babyItem = babyItemList.get(i);
                if (babyItem.baby != null && babyItem.baby.id > 0 && babyItem.userRelation != null && babyItem.userRelation.status != 3) {
                    return babyItem;
                }
            }
        }
        return item;
    }
    
    /**
     * Matches on id alone, with no positive-id or status check, so an item with status 3 can be
     * returned. Null comes back when rescode is not SUCCESS or nothing matches.
     */
    public BabyItem getBabyItem(int babyId) {
        BabyItem result=null;
        if (rescode == RescodeType.SUCCESS && babyItemList != null && babyItemList.size() > 0) {
            for (int i = 0; i < babyItemList.size(); i++) {
                BabyItem babyItem = babyItemList.get(i);
                if (babyItem.baby != null && babyItem.userRelation != null && babyItem.baby.id == babyId) {
                    return babyItem;
                }
            }
        }
        return result;
    }
    
    
    /**
     * Returns the first item whose relation status is exactly 1, in list order.
     */
    public BabyItem getUnLookBaby() {
        BabyItem result=null;
        if (rescode == RescodeType.SUCCESS && babyItemList != null && babyItemList.size() > 0) {
            for (int i = 0; i < babyItemList.size(); i++) {
                BabyItem babyItem = babyItemList.get(i);
                if (babyItem.baby != null && babyItem.userRelation != null && babyItem.userRelation.status == 1) {
                    return babyItem;
                }
            }
        }
        return result;
    }
    
    /**
     * A non-SUCCESS rescode gives Un_Known, and a null or empty list gives New_User. Otherwise the
     * user is Invited_User when every item that has a relation has status 1, and Old_User as soon
     * as one has another status. Items without a relation are ignored. For example, statuses [1,1]
     * give Invited_User and [1,2] give Old_User.
     */
    public int getUserType() {
        int userType = UserType.New_User;
        if (rescode != RescodeType.SUCCESS) {
            userType = UserType.Un_Known;
        } else {
            if (babyItemList != null && babyItemList.size() > 0) {
                boolean isUnLook = true;
                for (int i = 0; i < babyItemList.size(); i++) {
                    BabyItem babyItem = babyItemList.get(i);
                    if (babyItem.userRelation != null && babyItem.userRelation.status != 1) {
                        isUnLook = false;
                        break;
                    }
                }
                userType = isUnLook ? UserType.Invited_User : UserType.Old_User;
            }
        }
        return userType;
    }
}
