package com.brilelor.settingssaver;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage folders of the device by name; "sdCard" is the primary external storage.
 */
public class ExternalStorage {

    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<>();
        map.put("sdCard", Environment.getExternalStorageDirectory());
        return map;
    }
}
