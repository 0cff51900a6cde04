/*
 * Callback contract for receiving a SmartEvent, one call per event.
 */
package com.fs.dev.smart.event;

public interface SmartEventListener{
    public void notifyEvent(SmartEvent event);
}
