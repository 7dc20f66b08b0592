/*
 * Tests the app's Log wrapper, which writes nothing before init and then appends to files in the
 * chosen directory, rotating debug.log once it passes MAX_FILE_SIZE. It also tests LogUtilities,
 * which keeps three rotated copies of the engine log. Log is set up through static calls and
 * LogUtilities through getInstance, so each test points them at a fresh temporary folder first.
 */
package com.zalralix.telephony.uc.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zalralix.telephony.uc.util.LogUtilities;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logFilesAreWrittenOnlyAfterInitAndRotate() throws Exception {
        File dir = folder.newFolder("cache");
        Log.setLogDirectory(dir);
        Log.d("Tag", "before init");
        // A line logged before init leaves no debug.log at all.
        assertFalse(new File(dir, "debug.log").exists());

        Log.init();
        Log.d("Tag", "hello");
        Log.con("Net", "connected");
        Log.event(Log.EventTag.USER, "onCreate,Main,5");
        String debug = new String(Files.readAllBytes(new File(dir, "debug.log").toPath()), "UTF-8");
        assertTrue(debug.contains("D/Tag: hello"));
        assertFalse(debug.contains("before init"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "event.log").toPath()), "UTF-8").contains("USER: onCreate,Main,5"));
        // After these calls three log files exist, and addLogFiles appends them to the list it is
        // given and returns that list.
        assertEquals(3, Log.addLogFiles(new ArrayList<File>()).size());

        FileWriter big = new FileWriter(new File(dir, "debug.log"), true);
        // Appending MAX_FILE_SIZE characters pushes the file past the limit, so the next write
        // rotates it.
        big.write(new char[(int) Log.MAX_FILE_SIZE]);
        big.close();
        Log.e("Tag", "after rotation");
        // The oversized content moves to debug.log.1, and the new debug.log holds only the one
        // line; the file count rises from 3 to 4.
        assertTrue(new File(dir, "debug.log.1").length() > Log.MAX_FILE_SIZE);
        assertTrue(new File(dir, "debug.log").length() < 100);
        assertEquals(4, Log.addLogFiles(new ArrayList<File>()).size());
    }

    @Test
    public void engineLogsRotateKeepingThree() throws Exception {
        LogUtilities logs = LogUtilities.getInstance();
        logs.setLogDirectory(new File(folder.getRoot(), "logs"));
        for (int i = 0; i < 5; i++) {
            // Each run writes the current log location and then rotates it; after five runs, three
            // copies remain, newest first, so index 0 is run 4, index 2 is run 2, and runs 0 and 1
            // are dropped.
            FileWriter w = new FileWriter(logs.getLogLocation());
            w.write("run " + i);
            w.close();
            logs.rotateLogs();
        }
        List<File> files = logs.getDebugFiles();
        assertEquals(3, files.size());
        assertEquals("run 4", new String(Files.readAllBytes(files.get(0).toPath()), "UTF-8"));
        assertEquals("run 2", new String(Files.readAllBytes(files.get(2).toPath()), "UTF-8"));
    }
}
