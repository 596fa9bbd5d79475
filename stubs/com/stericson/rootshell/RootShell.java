/*
 * Stand-in for RootShell, which no registry here serves: its shells run commands with /bin/sh on
 * this machine (see RootTools for when access counts as given).
 */
package com.stericson.rootshell;

import com.stericson.rootshell.exceptions.RootDeniedException;
import com.stericson.rootshell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootShell {

    public static Shell getShell(boolean root, Shell.ShellContext shellContext)
            throws IOException, TimeoutException, RootDeniedException {
        return Shell.startRootShell(0, shellContext, 0);
    }
}
