/*
 * Checks Dbg's file log under a temporary path. Each level's line lands in path.0, and then one
 * entry larger than 2 MB rotates the numbered files up by one, keeping ten. Files .1 to .9 are
 * filled with markers beforehand so the shift can be traced file by file.
 */
package ru.melnonor.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dbg writes every level to its file and rotates it past 2 MB, keeping ten. */
@RunWith(RobolectricTestRunner.class)
public class DbgTest {

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void writesEveryLevelAndRotatesPast2MbKeepingTen() throws Exception {
        // A new temporary directory for each run means no earlier log files exist there.
        String path = Files.createTempDirectory("dbg") + "/t.log";
        Dbg.open(path, 0);
        Dbg.v("T", "v");
        Dbg.d("T", "d");
        Dbg.i("T", "i");
        Dbg.w("T", "w");
        Dbg.e("T", "e", new Exception("boom"));
        String log = read(path + ".0");
        for (String level : new String[]{"VERBOSE] T - v", "DEBUG] T - d", "INFO] T - i", "WARN] T - w", "ERROR] T - e", "boom"})
            assertTrue(level, log.contains(level));

        // Seeding .1 to .9 means that, with .0, all ten kept files exist before the rotation.
        for (int i = 1; i <= 9; i++)
            Files.write(new File(path + "." + i).toPath(), ("old " + i).getBytes());
        // At 2 * 1024 * 1024 characters, this single entry is enough to pass the limit on its own.
        char[] big = new char[2 * 1024 * 1024];
        Arrays.fill(big, 'x');
        Dbg.v("T", new String(big));
        Dbg.i("T", "after");

        // Traced: "old 8" moves from .8 to .9, "old 1" moves from .1 to .2, the big entry becomes
        // .1, and "after" starts a new .0. The old .9 is dropped, so no .10 appears.
        assertEquals("old 8", read(path + ".9"));
        assertEquals("old 1", read(path + ".2"));
        assertTrue(read(path + ".1").contains("xxxx"));
        assertTrue(read(path + ".0").contains("after"));
        assertFalse(read(path + ".0").contains("xxxx"));
        assertFalse(new File(path + ".10").exists());
    }
}
