/*
 * Contract for a module whose made() builds one CoolPendant.
 */
package com.brirenix.media.cool.interfaces;

import com.brirenix.media.cool.bean.CoolPendant;

public interface ICoolPendantModule {
    public CoolPendant made();
}
