/*
 * A lazily created singleton holds the directory used by the engine log helpers. setLogDirectory
 * has to run first, because getLogLocation, rotateLogs and getDebugFiles build every path from
 * mLogDirectory. With a null directory, java.io.File treats each name as relative to the working
 * directory. Rotation and listing use the same "softphone.log", ".1" to ".3" naming, so
 * getDebugFiles finds exactly the files rotateLogs leaves behind. getLogCat is independent of the
 * directory.
 */
package com.zalralix.telephony.uc.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.zalralix.telephony.uc.logging.Log;

/**
 * Looks after the log files of the calling engine, kept in one directory (the engine writes
 * {@link #getLogLocation()}), and reads the device log for bug reports.
 */
public class LogUtilities {

    private static final String LOG_TAG = "LogUtilities";
    private static final String ENGINE_LOG = "softphone.log";
    /** How many older engine logs are kept by {@link #rotateLogs()}. */
    static final int KEPT_LOGS = 3;

    /**
     * Created on first call to getInstance; that method is synchronized, so only one instance is
     * ever made.
     */
    private static LogUtilities sInstance = null;

    private File mLogDirectory = null;

    public static synchronized LogUtilities getInstance() {
        if (sInstance == null) {
            sInstance = new LogUtilities();
        }
        return sInstance;
    }

    public void setLogDirectory(File directory) {
        mLogDirectory = directory;
        // The directory is kept even when it cannot be created; the failure is only logged, and
        // later file operations on it then fail one by one.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.e(LOG_TAG, "Cannot create log directory " + directory);
        }
    }

    /** The file the engine logs to. */
    public File getLogLocation() {
        return new File(mLogDirectory, ENGINE_LOG);
    }

    /** Moves the current engine log to ".1", ".1" to ".2" and so on; the oldest is dropped. */
    public void rotateLogs() {
        // The oldest name is removed first so that ".2" can be renamed onto a free ".3".
        new File(mLogDirectory, ENGINE_LOG + "." + KEPT_LOGS).delete();
        // Walking down keeps every target free: with KEPT_LOGS of 3, ".2" goes to ".3", then ".1"
        // to ".2", then the current log to ".1".
        for (int i = KEPT_LOGS - 1; i >= 0; i--) {
            File from = i == 0 ? getLogLocation() : new File(mLogDirectory, ENGINE_LOG + "." + i);
            // Missing files are skipped, so gaps in the numbering survive a rotation rather than
            // being closed up.
            if (from.exists() && !from.renameTo(new File(mLogDirectory, ENGINE_LOG + "." + (i + 1)))) {
                Log.e(LOG_TAG, "Cannot rotate " + from);
            }
        }
    }

    /** The engine's log files that exist, current one first. The list may be added to. */
    public List<File> getDebugFiles() {
        List<File> files = new ArrayList<File>();
        // The loop runs 0 to KEPT_LOGS inclusive, giving up to four files: the current log plus
        // ".1" to ".3".
        for (int i = 0; i <= KEPT_LOGS; i++) {
            File f = i == 0 ? getLogLocation() : new File(mLogDirectory, ENGINE_LOG + "." + i);
            if (f.exists()) {
                files.add(f);
            }
        }
        return files;
    }

    /** A dump of the device log, or null when it can't be read. */
    public String getLogCat() {
        try {
            // The "-d" option makes logcat dump the buffer and exit, so the read loop ends at end
            // of output. "-v time" prefixes each line with its timestamp.
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
            return log.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot read logcat: " + e);
            return null;
        }
    }
}
