/*
 * Stand-in for RootShell's Command, which no registry here serves: the lines that a Shell runs.
 */
package com.stericson.rootshell.execution;

public class Command {

    final String text;

    public Command(int id, String... command) {
        text = String.join("\n", command);
    }
}
