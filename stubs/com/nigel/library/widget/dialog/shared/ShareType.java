/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog.shared;

/** What is shared; the app shares a web page (a link with a title and summary). */
public enum ShareType {
    webpage
}
