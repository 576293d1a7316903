/*
 * Loads pendant items from JSON kept in shared preferences and keeps only those that can be drawn.
 */
package com.brirenix.media.cool.module;

import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.media.cool.bean.PendantItem;

import java.util.ArrayList;
import java.util.List;

public class CoolPendantFactory {
    
    public static List<PendantItem> getPendantList() {
        List<PendantItem> ret = new ArrayList<PendantItem>();
        String jsonData = SettingShareedPrefer.getString(PendantItem.getPendantItemKey(), null);
        List<PendantItem> netData = PendantItem.parseNetData(jsonData);
        int size = netData == null ? 0 : netData.size();
        for (int i=0;i<size;i++) {
            PendantItem item = netData.get(i);
            // An item is kept only if borderWidth is positive and its pendant list is non-empty;
            // missing or unparsable JSON gives an empty list, never null.
            boolean isPendantOK = (item.borderWidth > 0 && item.pendants != null && item.pendants.size() > 0);
            if (isPendantOK == false) {
                continue;
            }
            ret.add(item);
        }
        return ret;
    }
    
    
}
