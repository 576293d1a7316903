/*
 * Keeps a per-baby video compression flag in SharedPrefer, 1 while compressing and 0 otherwise;
 * isNormal is true when the value is 0 or absent. startCompress and endCompress write under the
 * current baby id's key, so switching baby in between leaves the earlier key unchanged.
 */
package com.solderio.upload;

import com.brirenix.MyApplication;
import com.brirenix.db.SharedPrefer;
import com.brirenix.log.HeHeDebug;

public class VideoCompressStateUtil {


    private static String getKey() {
        // The current baby id is appended, so each baby gets its own flag; for example, babyId 12
        // gives a key ending in _12, and 0 is used when no baby is stored.
        return "com.ralmeza.brirenix.upload.video_upload_state_"+ MyApplication.getBabyId();
    }

    /**
     * 压缩状态修改为正在压缩
     */
    public static void startCompress() {
    	HeHeDebug.e("video compress state change -----   start");
        SharedPrefer.setInt(getKey(),1);
    }

    /**
     * 压缩状态修改为正常状态
     */
    public static void endCompress() {
    	HeHeDebug.e("video compress state change -----   end");
        SharedPrefer.setInt(getKey(),0);
    }

    /**
     * 判断是否为正常
     */
    public static boolean isNormal() {
    	HeHeDebug.e("video compress state is normal ----- " +SharedPrefer.getInt(getKey(),0));
        return SharedPrefer.getInt(getKey(),0) == 0;
    }



}
