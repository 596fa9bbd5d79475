/*
 * Stand-in for RootShell's exception, which no registry here serves: thrown where root access is
 * not given.
 */
package com.stericson.rootshell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String message) {
        super(message);
    }
}
