/*
 * Checks that the app runs under the expected package name and that the signing certificate of
 * that package has the expected MD5 digest prefix. If either check fails, handlePiracy throws an
 * ArithmeticException in the caller. Any exception inside a check counts as passing.
 */
package com.brirenix.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brirenix.util.CryptUtil;
import com.brirenix.util.StringUtil;

public class CopyrightMaintenance {
    
    public static void handlePiracy(Context context) {
        if(check(context)) {
            //handle piracy
            int i=1/0;
            System.out.println(i);
        }
    }
    
    private static boolean packageCheck(Context context) {
        try {
            String pkName = context.getPackageName();
            if(StringUtil.equal("com.ralmeza.brirenix", pkName)) {
                return false;
            }
            else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Reads the first signature of the named package and compares the start of its lowercase MD5
     * hex. An empty digest also counts as passing.
     */
    private static boolean md5Check(Context context) {
        try {
            PackageInfo pack = context.getPackageManager().getPackageInfo("com.ralmeza.brirenix", PackageManager.GET_SIGNATURES);
            byte[] signatures = pack.signatures[0].toByteArray();
            String md5 = CryptUtil.md5(signatures);
            if(StringUtil.isEmpty(md5) || md5.toLowerCase().trim().startsWith("30bd50d01")) {
                return false;
            }
            else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    private static boolean check(Context context) {
        // Short-circuits, so the signature is not read when the package name already differs.
        return packageCheck(context) || md5Check(context);
    }
}
