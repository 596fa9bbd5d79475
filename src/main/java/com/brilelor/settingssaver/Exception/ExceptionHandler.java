package com.brilelor.settingssaver.Exception;

import android.content.Context;

import com.brilelor.settingssaver.FileUtils;
import com.brilelor.settingssaver.Global_vars;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one crash report (time and stack trace) into the Logs folder for each uncaught
 * exception, then hands it on to the handler that was the default before, so the app still
 * ends as a crash does.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public ExceptionHandler(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Each activity installs a new handler: keep the one before them all, so that one crash
        // gives one report.
        mDefaultHandler = previous instanceof ExceptionHandler
                ? ((ExceptionHandler) previous).mDefaultHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Date now = new Date();
        String logDir = new Global_vars(mContext).getLogDir();
        FileUtils.createDir(logDir, "");
        File report = new File(logDir, "crash_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".txt");
        try (PrintWriter writer = new PrintWriter(new FileWriter(report, true))) {
            writer.println(now + " in thread " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
