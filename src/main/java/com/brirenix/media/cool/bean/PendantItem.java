/*
 * Holds one selectable decoration set. parseNetData builds sets from a JSON array, putting normal
 * and fixed pendants into one list and tagging each by the array it came from. downSource fetches
 * and unpacks whatever laodSuccess reports as missing, loadSuccess tells whether everything is
 * present, and getCoolPendants turns the present pendants into CoolPendant objects with their
 * frame paths. All of these go through the same Pendant path helpers, so the paths written by the
 * download are the ones the checks and listings later read.
 */
package com.brirenix.media.cool.bean;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.log.HeHeDebug;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendantItem implements Serializable {
    /**
     * id
     */
    public String id;
    /**
     * 名字
     */
    public String name;
    /**
     * 边框宽
     */
    public int borderWidth;
    /**
     * 边框高
     */
    public int borderHeight;
    /**
     * 缩略图链接
     */
    public String thumbUrl;
    /**
     * 饰品列表
     */
    public ArrayList<Pendant> pendants;


    public ArrayList<CoolPendant> getCoolPendants(){
        return getCoolPendants1();
    }

    /**
     * Returns null when there are no pendants. Otherwise it skips pendants not yet on disk, so the
     * result can be shorter than pendants.
     */
    private ArrayList<CoolPendant> getCoolPendants1() {
        ArrayList<CoolPendant> coolPendants = null;
        if(pendants != null && pendants.size() > 0) {
            coolPendants = new ArrayList<CoolPendant>();
            int count = pendants.size();
            for (int a = 0; a < count; a ++) {
                Pendant pendant = pendants.get(a);
                if (pendant.laodSuccess()) {
                    List<String> listImage = new ArrayList<String>();
                    File[] list;
                    String key = pendant.getKey();
                    String filePath = Pendant.getFilePath(key);

                    // A zip pendant's frames are the plain files of its unpacked folder; a plain
                    // pendant yields its single file path.
                    if(Pendant.isZip(key)){
                        File dir = new File(Pendant.getZipDirPath(key));
                        if(dir.exists() && dir.isDirectory()){
                            list = dir.listFiles();
                            for(int b = 0 ; b < list.length ; b++){
                                if(!list[b].isDirectory()){
                                    listImage.add(list[b].getAbsolutePath());
                                }
                            }
                        }
                        //排序
                        Collections.sort(listImage, new Comparator<String>() {
                            @Override
                            public int compare(String lhs, String rhs) {
                                return lhs.compareTo(rhs);
                            }
                        });
                    }else {
                        listImage.add(filePath);
                    }
                    HeHeDebug.e("pendant type : "+pendant.type);
                    // The arguments are positional, with bottom and right after loopTime, and must
                    // follow the CoolPendant constructor's order.
                    coolPendants.add(
                            new CoolPendant(
                                    listImage,
                                    borderWidth,
                                    pendant.left,
                                    pendant.top,
                                    pendant.width,
                                    pendant.height,
                                    pendant.loopTime,
                                    pendant.bottom,
                                    pendant.right,
                                    pendant.type,
                                    pendant.alwaysShow));
                }
            }
        }
        return coolPendants;
    }

    /**
     * 下载资源及解压，先不做回调
     */
    public void downSource(){
        // An exception stops the whole loop, so later pendants stay missing until the next call,
        // and nothing is reported.
        try {
            if(pendants!=null && pendants.size() > 0){
                int count = pendants.size();
                for(int a = 0 ; a < count ; a ++){
                    Pendant pendant = pendants.get(a);
                    if(!pendant.laodSuccess()){
                        String key = pendant.getKey();
                        String filePath;
                        File file;
                        filePath = Pendant.getFilePath(key);

                        FileUtil.downFileToCache(pendant.imgUrl, filePath);

                        // Unpacks only if the download left a file, into the same folder that
                        // laodSuccess and getCoolPendants read.
                        if(Pendant.isZip(key)){
                            file = new File(filePath);
                            if(file.exists()){
                                FileUtil.unZip(filePath, Pendant.getZipDirPath(key));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 是否全部加载完成
     * @return
     */
    public boolean loadSuccess(){
        // A null or empty pendant list counts as fully loaded.
        if(pendants!=null && pendants.size() > 0){
            int count = pendants.size();
            for(int a = 0 ; a < count ; a ++){
                Pendant pendant = pendants.get(a);
                if(!pendant.laodSuccess()){
                   return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取本地缩略图路径
     */
    public String getLocalThumbPath(){
        // One thumbnail per id: id "7" gives pendantPath/cool_pendant_7.png.
        return Storages.pendantPath +File.separator+"cool_pendant_"+id+".png";
    }

    public static String getPendantItemKey(){
        return "cool_face_cameras_pendant_key";
    }

    /**
     * Returns null for empty input or any parse error. An empty array gives an empty list, and
     * entries that are not objects are skipped.
     */
    public static ArrayList<PendantItem> parseNetData(String json){
        ArrayList<PendantItem> list = null;
        try {
            if(!StringUtil.isEmpty(json)) {
                JSONArray ja = new JSONArray(json);
                int count = ja.length();
                list = new ArrayList<PendantItem>();
                PendantItem item = null;
                JSONObject jo;
                for (int a = 0; a < count; a++) {
                    jo = ja.optJSONObject(a);
                    item = parsePendantItem(jo);
                    if(item!=null) {
                        list.add(item);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Normal pendants go into the list first, then fixed ones. A missing array counts as empty,
     * and any exception drops the whole item.
     */
    private static PendantItem parsePendantItem(JSONObject jo) {
        PendantItem item = null;
        try {
            if (jo != null) {
                item = new PendantItem();
                item.id = jo.optString("id");
                item.name = jo.optString("name");
                item.borderWidth = jo.optInt("borderWidth");
                item.borderHeight = jo.optInt("borderHeight");
                item.thumbUrl = jo.optString("thumbUrl");
                item.pendants = new ArrayList<Pendant>();

                JSONArray ja = jo.optJSONArray("pendants");
                int count = ja == null ? 0 : ja.length();
                if (count > 0) {
                    Pendant pendant;
                    for (int a = 0; a < count; a++) {
                        pendant = parsePendant(ja.optJSONObject(a));
                        if (pendant !=null ) {
                            // parsePendant leaves the type at its default, so the type is set here
                            // from the source array.
                            pendant.type = Pendant.TYPE_NORMAL;    //增加类型
                            item.pendants.add(pendant);
                        }
                    }
                }

                ja = jo.optJSONArray("fixedPendants");
                count = ja == null ? 0 : ja.length();
                if (count > 0) {
                    Pendant pendant;
                    for (int a = 0; a < count; a++) {
                        pendant = parsePendant(ja.optJSONObject(a));
                        if (pendant !=null ) {
                            pendant.type = Pendant.TYPE_FIXED;  //增加类型
                            item.pendants.add(pendant);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Missing position fields become DefaultValue (-1). width, height and loopTime default to 0,
     * and alwaysShow defaults to false.
     */
    private static Pendant parsePendant(JSONObject jo) {
        Pendant pendant = null;
        try {
            if (jo != null) {
                pendant = new Pendant();
                pendant.imgUrl = jo.optString("imgUrl");
                pendant.left = jo.optInt("left", Pendant.DefaultValue);
                pendant.top = jo.optInt("top", Pendant.DefaultValue);
                pendant.width = jo.optInt("width");
                pendant.height = jo.optInt("height");
                pendant.loopTime = jo.optInt("loopTime");
                pendant.bottom =jo.optInt("bottom",Pendant.DefaultValue);
                pendant.right = jo.optInt("right",Pendant.DefaultValue);
                pendant.alwaysShow = jo.optBoolean("alwaysShow",false);
            }
        }catch (Exception e){
            pendant = null;
        }
        return pendant;
    }
}
