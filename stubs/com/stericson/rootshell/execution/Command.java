/*
 * Stand-in for RootShell's Command, which no registry here serves: the lines that a Shell runs,
 * and their exit status once it has run them.
 */
package com.stericson.rootshell.execution;

public class Command {

    final String text;

    boolean finished;

    int exitCode = -1;

    public Command(int id, String... command) {
        text = String.join("\n", command);
    }

    public boolean isFinished() {
        return finished;
    }

    public int getExitCode() {
        return exitCode;
    }
}
