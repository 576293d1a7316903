/*
 * Parses a server JSON response into a discovery menu made of a root icon and a list of menu
 * items, each with icon, text, action and action data. On success, parseString first writes the
 * effect config and face camera pendant arrays to shared settings, then reads the menu itself.
 * Parse errors, missing required keys and an empty item list all come back as rescode
 * RescodeType.ERROR_REQ rather than as thrown exceptions. The two static helpers map an icon
 * string to a cached file path or to a drawable resource.
 */
package com.brirenix.pathmenu;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.RescodeType;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.util.CryptUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryMenu {

    public String rootIcon;
    public ArrayList<MenuItem> itemList;
    public int rescode;

    public static class MenuItem {
        public String menuIcon;
        public String menuText;
        public String action;
        public String actionData;
    }

    public static DiscoveryMenu parseString(String result) {
        DiscoveryMenu menu = new DiscoveryMenu();
        try {
            JSONObject jo = new JSONObject(result);
            menu.rescode = jo.getInt("rescode");
            if (menu.rescode == RescodeType.SUCCESS) {
                JSONArray effectConfig = jo.optJSONArray("effectConfig");
                // An absent array is stored as an empty string, so any config saved from an
                // earlier response is overwritten.
                SettingShareedPrefer.setString("com.ralmeza.brirenix.config.effect_config", (effectConfig==null)? "":effectConfig.toString());
                // save face camera pendants
                JSONArray faceCameras = jo.optJSONArray("faceCameras");
                // Unlike the effect config, the saved pendants are left as they were when the key
                // is absent.
                if (faceCameras != null) {
                    SettingShareedPrefer.setString(PendantItem.getPendantItemKey(), faceCameras.toString());
                }

                // getString throws if rootIcon is absent, which lands in the catch and marks the
                // menu ERROR_REQ.
                menu.rootIcon = jo.getString("rootIcon");
                JSONArray msgArray = jo.getJSONArray("icons");
                if (msgArray == null) {
                    menu.rescode = RescodeType.ERROR_REQ; 
                    return menu;
                }
                ArrayList<MenuItem> menuList = new ArrayList<MenuItem>();
                for (int i = 0; i < msgArray.length(); i++) {
                    // A non-object element makes getJSONObject throw, which fails the whole parse.
                    JSONObject mJo = msgArray.getJSONObject(i);
                    if (mJo != null) {
                        MenuItem item = new MenuItem();
                        // optString yields an empty string for a missing key, so an item with
                        // missing fields is still added.
                        item.menuIcon = mJo.optString("icon");
                        item.menuText = mJo.optString("text");
                        item.action = mJo.optString("action");
                        item.actionData = mJo.optString("actionData");
                        menuList.add(item);
                    }
                }
                // An empty icons array counts as a failure, and itemList then stays null.
                if (menuList.size() <=0) {
                    menu.rescode = RescodeType.ERROR_REQ;
                } else {
                    menu.itemList = menuList;
                }
            }
        } catch (Exception e) {
            // This overrides a SUCCESS already read from the response, while settings written
            // before the failure stay stored.
            menu.rescode = RescodeType.ERROR_REQ;
        }
        return menu;
    }

    public static String getIconSavedPath(String iconUrl) {
        // The name is the MD5 of the URL, so the same URL always maps to the same .jpg under the
        // discovery directory.
        return Storages.discoveryPath + File.separator + CryptUtil.md5(iconUrl) + ".jpg";
    }
    
    public static int getIconResId(String menuIcon) {
        // Unrecognised names fall back to the miss icon, which "miss_icon" also selects
        // explicitly.
        int iconResId = R.drawable.discovery_miss_icon;
        if (StringUtil.equal(menuIcon, "discover_icon")) {
            iconResId = R.drawable.discovery_home_icon;
        } else if (StringUtil.equal(menuIcon, "miss_icon")) {
            iconResId = R.drawable.discovery_miss_icon;
        } else if (StringUtil.equal(menuIcon, "diary_icon")) {
            iconResId = R.drawable.discovery_create_diary_icon;
        } else if (StringUtil.equal(menuIcon, "diary_t_icon")) {
            iconResId = R.drawable.discovery_diary_t_icon;
        } else if (StringUtil.equal(menuIcon, "diary_m_icon")) {
            iconResId = R.drawable.discovery_diary_m_icon;
        }
        return iconResId;
    }
}
