package com.brilelor.settingssaver.DatabaseUtils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brilelor.settingssaver.Global_vars;

import java.io.File;

/**
 * The copy of a backup's settings database that the Restore page puts into the app's files
 * folder (before Marshmallow).
 */
public class DataBaseHelper {

    private final String mPath;
    private SQLiteDatabase mDatabase;

    public DataBaseHelper(Context context) {
        Global_vars global_vars = new Global_vars(context);
        mPath = global_vars.getDataFilesDir() + File.separator + global_vars.getBackupFileName();
    }

    public SQLiteDatabase openDataBase() {
        mDatabase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
        return mDatabase;
    }

    /**
     * Removes the rows of table whose name is name.
     */
    public void delete(String name, String table) {
        mDatabase.delete(table, "name = ?", new String[]{name});
    }
}
