/*
 * Tracks which effect ids count as already seen. They are kept in SettingShareedPrefer under Key
 * as one comma-joined string and loaded lazily on the first isOld call. saveOldIds writes the list
 * back in the same format.
 */
package com.brirenix.media.cool.module;

import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;

public class CoolEffectNewManager {

    private static ArrayList<String> oldIds;
    private static final String Key = "cool_effect_old_ids";

    private static void initOldIds(){
        oldIds = new ArrayList<String>();
        try {
            String _ids = SettingShareedPrefer.getString(Key, "");
            if(!StringUtil.isEmpty(_ids)) {
                ArrayList<String> tempList = new ArrayList<String>();
                String[] s = _ids.split(",");
                for(int a = 0 ; a < s.length ; a ++){
                    tempList.add(s[a]);
                }
                if(tempList!=null){
                    oldIds.clear();
                    oldIds.addAll(tempList);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * oldIds is loaded only inside isOld, so that must run first. For example, ids a and b are
     * stored as "a,b".
     */
    public static void saveOldIds(){
        StringBuffer sb = new StringBuffer();
        for(int a = 0 ; a < oldIds.size();a ++){
            if(a!=0) {
                sb.append(",");
            }
            sb.append(oldIds.get(a));
        }
        SettingShareedPrefer.setString(Key, sb.toString());
    }

    public static boolean isOld(String effectId){
        // Empty ids and the id "empty" count as old without loading the stored list.
        if(StringUtil.isEmpty(effectId) || StringUtil.equal("empty", effectId)){
            return true;
        }
        if(oldIds == null){
            initOldIds();
        }
        return oldIds.contains(effectId);
    }
}
