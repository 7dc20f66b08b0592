/*
 * Every public method logs to android.util.Log first and then hands a formatted line to write,
 * which appends it to one of three files in the log directory. setLogDirectory must come before
 * init, and init enables file output only if the directory exists or can be created. File writes
 * are serialised by the class lock. addLogFiles lists each file's rotated copy before the current
 * one.
 */
package com.zalralix.telephony.uc.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger. Every line goes to android.util.Log; once {@link #init()} has run with a log
 * directory set, lines are also kept in rotating files there, which the bug report attaches:
 * debug.log (every level), event.log (breadcrumb events) and con.log (connection trace).
 * Before init only android.util.Log receives the lines.
 */
public final class Log {

    public enum EventTag { NAVIGATION, NOTICE, BACKGROUND, USER }

    /** A file is rotated to "&lt;name&gt;.1" once it grows past this size; one old file is kept. */
    static final long MAX_FILE_SIZE = 512 * 1024;

    private static final String DEBUG_FILE = "debug.log";
    private static final String EVENT_FILE = "event.log";
    private static final String CON_FILE = "con.log";

    private static File sLogDirectory = null;
    private static boolean sInitialised = false;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private Log() {}

    public static synchronized void setLogDirectory(File directory) {
        sLogDirectory = directory;
    }

    public static synchronized void init() {
        // A later call re-checks the directory, and one that cannot be created turns file logging
        // off.
        sInitialised = sLogDirectory != null && (sLogDirectory.isDirectory() || sLogDirectory.mkdirs());
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        write(DEBUG_FILE, "V", tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write(DEBUG_FILE, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        write(DEBUG_FILE, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write(DEBUG_FILE, "W", tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
        write(DEBUG_FILE, "W", tag, msg + "\n" + android.util.Log.getStackTraceString(t));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write(DEBUG_FILE, "E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
        write(DEBUG_FILE, "E", tag, msg + "\n" + android.util.Log.getStackTraceString(t));
    }

    /** Network and connection trace. */
    public static void con(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write(CON_FILE, "C", tag, msg);
    }

    /** A breadcrumb event, given as comma separated values. */
    public static void event(EventTag tag, String csv) {
        // In the file the level is N and the event tag's name stands as the tag, e.g. event(USER,
        // "a,b") appends "… N/USER: a,b".
        android.util.Log.i("Event", tag + "," + csv);
        write(EVENT_FILE, "N", tag.name(), csv);
    }

    /** Adds this logger's files that exist to the given list and returns it. */
    public static synchronized List<File> addLogFiles(List<File> files) {
        if (sLogDirectory != null) {
            for (String name : new String[] {DEBUG_FILE, EVENT_FILE, CON_FILE}) {
                // The rotated copy is added first, so each file's entries appear oldest first.
                for (File f : new File[] {new File(sLogDirectory, name + ".1"), new File(sLogDirectory, name)}) {
                    if (f.exists()) {
                        files.add(f);
                    }
                }
            }
        }
        return files;
    }

    private static synchronized void write(String fileName, String level, String tag, String msg) {
        if (!sInitialised) {
            return;
        }
        File file = new File(sLogDirectory, fileName);
        // Checked before each append, so a file can pass the limit by one line. If debug.log is
        // 600 KB, the next line moves it to debug.log.1, replacing the older copy, and starts a
        // new debug.log.
        if (file.length() > MAX_FILE_SIZE) {
            File old = new File(sLogDirectory, fileName + ".1");
            old.delete();
            file.renameTo(old);
        }
        try {
            // The file is opened, appended to and closed for each line, so nothing stays buffered
            // between calls.
            Writer writer = new FileWriter(file, true);
            writer.write(sDateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
            writer.close();
        } catch (IOException e) {
            android.util.Log.e("Log", "Cannot write " + file + ": " + e);
        }
    }
}
