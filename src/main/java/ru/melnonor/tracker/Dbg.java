/*
 * Mirrors android.util.Log while also appending every message to a rotating log file in the app's
 * files directory. Each level method writes the formatted line to the file, then forwards to Log
 * and returns Log's result. All state is static: the writer, the base path, the minimum priority,
 * the current file and an initialized flag. The first write calls open() when nothing is open yet,
 * and that opens "<base>.0" in append mode. Before each write the file size is checked; above 2 MB
 * the files shift up one suffix, the oldest (.9) is dropped, and a fresh .0 is started.
 */
package ru.melnonor.tracker;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Dbg {

    /**
     * ConfigActivity reads this through getFileCountLimit to find suffixes .0 to .9; checkFileSize
     * writes .9 and 8 directly, so both must change together.
     */
    private static final int MAX_FILE_COUNT = 10;
    private static final int MAX_FILE_SIZE = 1024 * 1024 * 2; // 2 MB

    private static final String MSG_FORMAT = "%s: [%s] %s - %s";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Indexed by the Log priority constants, VERBOSE = 2 through ASSERT = 7; the first two entries
     * fill indexes 0 and 1.
     */
    private final static String[] logPrios = {
            "UNKNOWN",
            "UNKNOWN",
            "VERBOSE",
            "DEBUG",
            "INFO",
            "WARN",
            "ERROR",
            "ASSERT"
    };

    static public void open() {

        // Priority 0 lets every level pass the filter in writeToFile.
        Dbg.open( (AppSettings.getInstance().getFilesDir() + "/" + AppSettings.getInstance().getResources().getString(R.string.log_file_name)), 0);
    }

    static public void open(String fullPath, int priority) {
        sLogFilePath = fullPath;
        sCurrentPriority = priority;

        sTheLogFile = new File(sLogFilePath + ".0");
        if(!sTheLogFile.exists()) {
            try {
                sTheLogFile.createNewFile();
            } catch (IOException e) {
                Log.e("FileLog", Log.getStackTraceString(e));
            }
            Log.i("Acme.Tracker", "open: New log file: " + sTheLogFile.getPath());
        }

        // Rotation happens before the writer is created, so the writer always targets the current
        // .0.
        checkFileSize();

        try {
            sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
        } catch (IOException e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }

        // Set even if the writer could not be created; writeToFile then skips the file and logs an
        // error on each call.
        sInitialized = true;
    }

    /**
     * Writes a trailing newline before closing, and clears the flag so the next write reopens the
     * file.
     */
    private static void close() {
        try {
            if (sBufferedWriter != null) {
                sBufferedWriter.newLine();
                sBufferedWriter.flush();
                sBufferedWriter.close();
            }
        } catch (IOException e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }

        sInitialized = false;
    }

    private static boolean checkFileSize() {
        boolean fileChecked = false;

        try {
            // Example: a .0 of 2,097,153 bytes exceeds 2,097,152, so .9 is deleted, .8 to .0
            // become .9 to .1, an empty .0 is created, and the method returns true.
            if(sTheLogFile.length() > MAX_FILE_SIZE) {
                File oldest = new File(sLogFilePath + ".9");
                if(oldest.exists())
                    oldest.delete();

                // Counting down frees each target name before the next file is renamed onto it.
                for(int i = 8; i >= 0; i--) {
                    File current = new File(sLogFilePath + "." + i);
                    if(current.exists()) {
                        current.renameTo( new File(sLogFilePath + "." + (i + 1)) );
                    }
                }

                sTheLogFile = new File(sLogFilePath + ".0");
                sTheLogFile.createNewFile();
                fileChecked = true;

                Log.i("Acme.Tracker", "checkFileSize: New log file: " + sTheLogFile.getPath());
            }
        } catch (IOException e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }

        return fileChecked;
    }

    static int v(String tag, String msg) {
        writeToFile(Log.VERBOSE, tag, msg);
        return Log.v(tag, msg);
    }

    static int v(String tag, String msg, Throwable tr) {
        writeToFile(Log.VERBOSE, tag, msg, tr);
        return Log.v(tag, msg, tr);
    }

    static int d(String tag, String msg) {
        writeToFile(Log.DEBUG, tag, msg);
        return Log.d(tag, msg);
    }

    static int d(String tag, String msg, Throwable tr) {
        writeToFile(Log.DEBUG, tag, msg, tr);
        return Log.d(tag, msg, tr);
    }

    static int i(String tag, String msg) {
        writeToFile(Log.INFO, tag, msg);
        return Log.i(tag, msg);
    }

    static int i(String tag, String msg, Throwable tr) {
        writeToFile(Log.INFO, tag, msg, tr);
        return Log.i(tag, msg, tr);
    }

    static int w(String tag, String msg) {
        writeToFile(Log.WARN, tag, msg);
        return Log.w(tag, msg);
    }

    static int w(String tag, String msg, Throwable tr) {
        writeToFile(Log.WARN, tag, msg, tr);
        return Log.w(tag, msg, tr);
    }

    static int w(String tag, Throwable tr) {
        // With only a throwable, the file line carries an empty message followed by the stack
        // trace.
        writeToFile(Log.WARN, tag, "", tr);
        return Log.w(tag, tr);
    }

    static int e(String tag, String msg) {
        writeToFile(Log.ERROR, tag, msg);
        return Log.e(tag, msg);
    }

    static int e(String tag, String msg, Throwable tr) {
        writeToFile(Log.ERROR, tag, msg, tr);
        return Log.e(tag, msg, tr);
    }

    private static void writeToFile(int priority, String tag, String msg) {
        writeToFile(priority, tag, msg, null);
    }

    private static void writeToFile(int priority, String tag, String msg, Throwable tr) {
        if(!sInitialized)
            Dbg.open();

        if (priority >= sCurrentPriority && sBufferedWriter != null) {
            String lineSeparator = System.lineSeparator();

            try {
                // After a rotation the old writer still points at the file now named .1, so it is
                // closed and reopened on the new .0.
                if (checkFileSize()) {
                    sBufferedWriter.close();
                    sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
                }

                String line = formatMsg(priority, tag, msg) + lineSeparator;
                if (tr != null) {
                    line += (Log.getStackTraceString(tr) + lineSeparator);
                }

                sBufferedWriter.write(line);
                // Flushing after each line puts every message in the file right away.
                sBufferedWriter.flush();
            } catch (IOException e) {
                Log.e("FileLog", Log.getStackTraceString(e));
            }
        }

        if(sBufferedWriter == null)
            Log.e("FileLog", "You have to call FileLog.open(...) before starting to log");
    }

    private static String formatMsg(int priority, String tag, String msg) {
        // Example: priority 4, tag "T", message "m" gives "<timestamp>: [INFO] T - m".
        return String.format(MSG_FORMAT, getCurrentTimeStamp(), logPrios[priority], tag, msg);
    }

    static String getCurrentTimeStamp(){
        // Stays null if formatting fails, and String.format then prints "null" in its place.
        String currentTimeStamp = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault());
            currentTimeStamp = dateFormat.format(new Date());
        } catch (Exception e) {
            Log.e("FileLog", Log.getStackTraceString(e));
        }
        return currentTimeStamp;
    }

    static int getFileCountLimit() { return MAX_FILE_COUNT; }

    private static BufferedWriter sBufferedWriter;
    private static int sCurrentPriority;
    private static boolean sInitialized;
    private static File sTheLogFile;
    private static String sLogFilePath;
}
