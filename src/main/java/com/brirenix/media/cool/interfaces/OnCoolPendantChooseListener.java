/*
 * Callback that receives the PendantItem that was chosen.
 */
package com.brirenix.media.cool.interfaces;

import com.brirenix.media.cool.bean.PendantItem;

public interface OnCoolPendantChooseListener {
    public void onSelectCoolPendant(PendantItem pendantItem);
}
