/*
 * Lists the font names that diary templates treat as built in and loads the typeface for the one
 * bundled as an asset.
 */
package com.brirenix.diary;

import android.content.Context;
import android.graphics.Typeface;

import com.brirenix.util.StringUtil;

//日记模板使用的内置字体配置
public class DiaryConfig {
    public static final String[] innerFont={"xjl_bold","system"};
    // 字体名为空时按内置字体处理
    public static boolean isInnerFont(String ff) {
        // A non-empty name counts as built in only when it exactly matches an entry of innerFont.
        if(!StringUtil.isEmpty(ff)) {
            for(int i=0;i<innerFont.length;i++) {
                if(StringUtil.equal(innerFont[i], ff))
                    return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Only innerFont[0] loads a typeface; "system" and any other name return null.
     */
    public static Typeface getInnerTypeface(Context context,String ff) {
        Typeface tf = null;
        if(StringUtil.equal(innerFont[0], ff)) {
            tf = Typeface.createFromAsset(context.getAssets(), "font/bygfz_3500.ttf");
        }
        return tf;
    }
}
