/*
 * Packs a list of file paths into one zip archive at a given path, logging I/O failures instead of
 * throwing them.
 */
package ru.melnonor.tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Compress {

    private String[] _files;
    private String _zipFile;
    private static final int BUFFER = 2048;

    Compress(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    void zip() {

        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            // If the archive cannot be created, nothing is written and the method returns.
            FileOutputStream dest = new FileOutputStream(_zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
        }
        catch (FileNotFoundException e) {
            Dbg.e("RITM.Tracker", e.getLocalizedMessage());
            return;
        }
        byte data[] = new byte[BUFFER];

        Dbg.v("RITM.Tracker", "Archive: " + _zipFile);

        for (String file : _files) {
            Dbg.v("RITM.Tracker", "Adding: " + file);
            try {
                // An input that cannot be opened is logged and left out, and the remaining files
                // are still added.
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
            }
            catch (FileNotFoundException e) {
                Dbg.e("RITM.Tracker", e.getLocalizedMessage());
                continue;
            }

            // Entries are named by the text after the last '/', so directories are dropped. Two
            // inputs with the same file name give a duplicate entry, which ZipOutputStream rejects
            // with an exception that is logged below.
            ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/")+1));
            try {
                out.putNextEntry(entry);
                int count;
                // Copies in 2048-byte chunks until read returns -1 at end of file.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            }
            catch (IOException e) {
                Dbg.e("RITM.Tracker", e.getLocalizedMessage());
            }
            finally {
                // Each input is closed whether or not its copy failed.
                try { origin.close(); } catch (IOException e) { Dbg.e("RITM.Tracker", e.getLocalizedMessage()); }
            }
        }

        try {
            // Closing finishes the archive, so it runs even when some files were skipped.
            out.close();
        }
        catch (IOException e) {
            Dbg.e("RITM.Tracker", e.getLocalizedMessage());
        }
    }

}
