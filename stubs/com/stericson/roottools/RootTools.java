/*
 * Stand-in for RootTools, which no registry here serves. It does the same work on this machine,
 * with no root prompt: root is "available" where a su program is on PATH, and access is "given"
 * where this process runs as user id 0. A test may set either answer itself.
 */
package com.stericson.roottools;

import com.stericson.rootshell.RootShell;
import com.stericson.rootshell.exceptions.RootDeniedException;
import com.stericson.rootshell.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

public class RootTools {

    public static boolean debugMode;

    /** Answers isRootAvailable() in place of the machine when not null. */
    public static Boolean rootAvailable;

    /** Answers isAccessGiven() in place of the machine when not null. */
    public static Boolean accessGiven;

    public static boolean isRootAvailable() {
        if (rootAvailable != null) {
            return rootAvailable;
        }
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAccessGiven() {
        if (accessGiven != null) {
            return accessGiven;
        }
        return new com.sun.security.auth.module.UnixSystem().getUid() == 0;
    }

    /** Nothing is mounted on this machine: the path is writable where access is given. */
    public static boolean remount(String path, String mountType) {
        return isAccessGiven();
    }

    public static boolean copyFile(String source, String destination, boolean remountAsRw,
                                   boolean preserveFileAttributes) {
        File from = new File(source);
        File to = new File(destination);
        if (!isAccessGiven() || !from.exists() || to.getParentFile() == null
                || !to.getParentFile().isDirectory()) {
            return false;
        }
        try {
            if (preserveFileAttributes) {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            } else {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFileOrDirectory(String target, boolean remountAsRw) {
        Path path = new File(target).toPath();
        if (!isAccessGiven() || !Files.exists(path)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Shell getShell(boolean root)
            throws IOException, TimeoutException, RootDeniedException {
        return RootShell.getShell(root, Shell.ShellContext.SYSTEM_APP);
    }
}
