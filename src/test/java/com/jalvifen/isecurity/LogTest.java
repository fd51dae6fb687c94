/*
 * Deletes today's log file under target, runs Log.main, then reads the file back and expects its
 * WARN, INFO and ERROR messages present and its "Start of main()" message absent.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvifen.isecurity.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogTest {
    @Test
    public void mainWritesTheDayFileAtTheConfiguredLevel() throws Exception {
        File day = new File("target/log-" + Log.getTimeByFormat("yyyy-MM-dd") + ".log");
        // Deleting first means the read below sees only this run's output.
        day.delete();
        Log.main(new String[0]);
        String text = new String(Files.readAllBytes(day.toPath()));
        assertTrue(text.indexOf("[LOG] main() -> Just testing a log message with priority set to WARN") != -1);
        assertTrue(text.indexOf("priority set to INFO") != -1 && text.indexOf("priority set to ERROR") != -1);
        assertFalse(text.indexOf("Start of main()") != -1);
    }
}
