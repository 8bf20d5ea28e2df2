/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.components;

/** A part of the chart that can be switched off. */
public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
