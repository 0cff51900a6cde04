/*
 * Event object that carries, besides its source, a composer object that listeners can read back.
 */
package com.fs.dev.smart.event;

import java.util.EventObject;

public class SmartEvent extends EventObject{
    
    private Object composer = null; 
    
    public SmartEvent(Object source, Object composer) {
        super(source);
        this.composer = composer;
    }

    public Object getComposer() {
        return composer;
    }
}
