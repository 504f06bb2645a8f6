/*
 * Checks TestFPGA end to end with two firmwares on the emulated Iguana, and TeeOutputStreamCond on
 * its own. The first test passes TestFPGA its options as system properties and an empty stdin,
 * captures System.out, then looks for the expected report lines and requires every line of the log
 * file to contain '@'. The second writes text through a tee to show that only complete lines
 * containing '@' reach the second stream.
 */
package fr.m2m.tests;

import fr.m2m.tests.tools.TeeOutputStreamCond;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class TestFPGATest
{
    @Test
    public void countsOneNoErrorASession() throws Exception
    {
        File logFile = new File(System.getenv("GEK_APP_HOME"), "tmp/TestFPGA.log");
        System.setProperty("PLATFORM", "Iguana");
        System.setProperty("EMULATION", "true");
        System.setProperty("MUX_US", "64x128");
        System.setProperty("FIRMWARE1", "standard");
        System.setProperty("FIRMWARE2", "tfm");
        System.setProperty("ITERATION_COUNT", "4");
        System.setProperty("USE_POWER_MANAGEMENT", "true");
        System.setProperty("USE_SETTINGS", "true");
        System.setProperty("SETTINGS_FILE1", "settings/HAL_fullSettingsData.xml");
        System.setProperty("SETTINGS_FILE2", "settings/HAL_fullSettingsData_TFM.xml");
        System.setProperty("LOGFILE", logFile.getPath());
        System.setProperty("BREAK_ON", "ALL_ERROR");
        // Empty input, so any read from standard input meets end of stream at once instead of
        // blocking.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        logFile.getParentFile().mkdirs();

        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try
        {
            TestFPGA.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
            // System.err is restored as well, in case the run swapped it.
            System.setErr(err);
        }

        String report = console.toString();
        // Four iterations, all without session error, and no bad or missing display frames.
        assertTrue(report, report.contains("@ # 4 iterations"));
        assertTrue(report, report.contains("@ # 4 (100.00%) {DPC_Session_NoError}"));
        assertTrue(report, report.contains("@ # 0 (  0.00%) {DPC_BadFrame}"));
        assertTrue(report, report.contains("@ # 0 (  0.00%) {DPC_NoDisplayFrame}"));
        assertFalse(report, report.contains("FATAL ERROR"));
        assertFalse(report, report.contains("BREAKPOINT"));
        assertTrue(report.contains("Frame #4  time="));
        for (String line : Files.readAllLines(logFile.toPath()))
            assertTrue(line, line.contains("@"));
    }

    @Test
    public void linesWithoutAtReachOnlyTheFirstStream() throws Exception
    {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        PrintStream tee = new PrintStream(new TeeOutputStreamCond(first, second), true);

        // The last part has no newline, so first gets it while it stays in the tee's line buffer
        // and never reaches second.
        tee.print("plain line\n@ report line\nnot yet ended @");

        assertEquals("plain line\n@ report line\nnot yet ended @", first.toString());
        assertEquals("@ report line\n", second.toString());
    }
}
