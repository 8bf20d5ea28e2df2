/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.exception;

/** Thrown by FileUtil.delAllFile when a file or folder could not be deleted. */
public class FileDeleteException extends Exception {

    public FileDeleteException(String message) {
        super(message);
    }
}
