/* Stand-in for the outside chart renderer com.github.mikephil.charting 2.x API (not served): written from this app's callers. */
package com.github.mikephil.charting.components;

/** The chart legend (never drawn here). */
public class Legend extends ComponentBase {
}
