/*
 * Event with no fields; posting it signals by class alone.
 */
package com.brirenix.eventbus.events;

public class DynamicVideoViewCountEvent {
}
