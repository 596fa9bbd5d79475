/*
 * Stand-in for RootShell's Shell, which no registry here serves: add() runs a command's text with
 * /bin/sh on this machine, waits for it and hands its exit status to the command.
 */
package com.stericson.rootshell.execution;

import com.stericson.rootshell.exceptions.RootDeniedException;
import com.stericson.roottools.RootTools;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class Shell {

    public enum ShellContext {
        SYSTEM_APP
    }

    public static Shell startRootShell(int timeout, ShellContext shellContext, int retry)
            throws IOException, TimeoutException, RootDeniedException {
        if (!RootTools.isAccessGiven()) {
            throw new RootDeniedException("Root Access Denied");
        }
        return new Shell();
    }

    public Shell switchRootShellContext(ShellContext shellContext) {
        return this;
    }

    public void add(Command command) throws IOException {
        Process process = new ProcessBuilder("/bin/sh", "-c", command.text)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            command.exitCode = process.waitFor();
            command.finished = true;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
