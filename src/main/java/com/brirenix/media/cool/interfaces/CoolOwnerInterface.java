/*
 * Lets a host give its diary parse result and open the Tietu page.
 */
package com.brirenix.media.cool.interfaces;

import com.brirenix.diary.DiaryParserResult;

public interface CoolOwnerInterface {
    public DiaryParserResult getDiaryParserResult();

    public void openTietuPage();
}
