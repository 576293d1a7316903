/*
 * Event carrying one integer type, fixed at construction.
 */
package com.brirenix.eventbus.events;

public class CollectionEvent {
    private int type;

    public CollectionEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
