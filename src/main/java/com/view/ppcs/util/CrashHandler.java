/*
 * Installs itself as the process-wide default handler for uncaught exceptions, keeping the
 * previous handler. On a crash it writes the device, the thread name and the stack trace to a
 * timestamped file in the log folder, then passes the exception to the previous handler. init must
 * run first, because building the file path needs its context.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to the log folder, then hands it on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) instance = new CrashHandler();
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        // The identity check stops a repeated init from saving this handler as its own
        // predecessor, which would make it call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The name is crash_ plus fourteen digits from yyyyMMddHHmmss plus .txt. It is appended
        // directly, so getLogPath must return a path ending in a separator.
        String path = FileUtil.getLogPath(mContext) + "crash_"
                + DateUtil.getDateToString(System.currentTimeMillis(), "yyyyMMddHHmmss") + ".txt";
        try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
            out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            out.println("thread: " + thread.getName());
            ex.printStackTrace(out);
        } catch (Exception e) {
            // Any failure to write is only logged, and the exception is still handed on below.
            Log.e(TAG, "could not write the crash log " + e);
        }
        // With no earlier handler, nothing runs after the file is written.
        if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, ex);
    }
}
