/*
 * Base bean holding only a parent link; the two-argument constructor keeps the parent and ignores
 * the DOM element, and createElement makes a child of this one.
 */
package com.fs.dev.smart.bean;

import java.io.Serializable;

import org.w3c.dom.Element;

public class SmartElement implements Serializable {

    private SmartElement parent;

    public SmartElement() { parent = null; }
    public SmartElement(SmartElement parent, Element element) {
        this.parent = parent;
    }

    public SmartElement createElement() {
        return new SmartElement (this, null);
    }

    public SmartElement getParent() { return parent; }

    protected void setParent(SmartElement parent) { this.parent = parent; }
}
