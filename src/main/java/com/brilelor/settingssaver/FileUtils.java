/*
 * Folder helpers for backups. createDir makes a folder together with its parents. createZipFile
 * walks a folder tree recursively through addToZip and writes one zip beside it, with each file
 * stored under its path from the folder.
 */
package com.brilelor.settingssaver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Makes the folder dir/name with its parents; name may be "".
     */
    public static boolean createDir(String dir, String name) {
        // mkdirs also returns false when the folder already exists, so false does not always mean
        // the folder could not be made.
        return new File(dir, name).mkdirs();
    }

    /**
     * Zips the folder at path, its whole tree, into path + ".zip". The entries start with the
     * folder's name, e.g. "backup_X/settings_global.xml".
     */
    public static boolean createZipFile(String path) {
        File folder = new File(path);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path + ".zip"))) {
            addToZip(zip, folder, folder.getName());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // A folder that can't be listed is skipped; empty folders get no entry, since only
            // files are written.
            if (children == null) {
                return;
            }
            for (File child : children) {
                addToZip(zip, child, entryName + "/" + child.getName());
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, ending the loop; bytes are copied in blocks of at
            // most 8192.
            while ((read = in.read(buffer)) > 0) {
                zip.write(buffer, 0, read);
            }
        }
        zip.closeEntry();
    }
}
