/*
 * A single callback that asks the implementer to close its activity.
 */
package com.brirenix.interfaces;

public interface IOnCloseActivity {
    public void closeActivity();
}
