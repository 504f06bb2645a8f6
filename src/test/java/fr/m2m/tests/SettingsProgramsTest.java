/*
 * Runs the settings programs CreateFwAutoTestSettings, TestHALSettings and TestExportSettings and
 * checks their outcome. Each comparing program gets a reference written just before by
 * exportStandard, which configures the standard firmware with the shared settings file, exports it
 * and terminates the HAL. The tests then alter the reference with changeLastByte and expect a
 * failure; since it flips one bit, a second call restores the file.
 */
package fr.m2m.tests;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.CreateFwAutoTestSettings;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.JUnitCore;

import static org.junit.Assert.*;

/** CreateFwAutoTestSettings, TestHALSettings and TestExportSettings. */
public class SettingsProgramsTest
{
    @Test
    public void createFwAutoTestSettingsExportsEveryTest() throws Exception
    {
        File dst = new File(HOME, "tmp/autotest");
        System.setProperty("SETTINGS_ROOTDIR_DST", dst.getPath());

        CreateFwAutoTestSettings.main(new String[0]);

        FullSettingsDataAutotest data = (FullSettingsDataAutotest)hal.loadSettings(new File(dst, "HAL_fullSettingsData.xml"));
        // 0xff: all eight tests enabled.
        assertEquals(0xff, data.getTestMask());
        // The bin is read in native byte order; its first int counts the words after two header
        // ints, e.g. a count of 10 gives 4 * (2 + 10) = 48 bytes.
        ByteBuffer bin = ByteBuffer.wrap(Files.readAllBytes(new File(dst, "HAL_settings.bin").toPath())).order(ByteOrder.nativeOrder());
        assertEquals(bin.capacity(), 4 * (2 + bin.getInt(0)));
        // The second int must be the CRC32 of everything after the 8-byte header; the cast keeps
        // the low 32 bits, so checksums above Integer.MAX_VALUE still compare.
        CRC32 crc = new CRC32();
        crc.update(Arrays.copyOfRange(bin.array(), 8, bin.capacity()));
        assertEquals((int)crc.getValue(), bin.getInt(4));
    }

    @Test
    public void testHALSettingsComparesWithItsReference() throws Throwable
    {
        File ref = new File(HOME, "tmp/HALSettings_Ref/Iguana_64x128/Standard/case1");
        exportStandard(ref);

        assertTrue(StdErr.capture(() -> TestHALSettings.main(new String[0])).contains("[PASS] All test done"));
        // The first flip must make the comparison fail; the second restores the bin, so the last
        // failure comes only from the emptied XML.
        changeLastByte(new File(ref, "HAL_settings.bin"));
        assertTrue(StdErr.capture(() -> TestHALSettings.main(new String[0])).contains("[FAIL] All test done"));
        changeLastByte(new File(ref, "HAL_settings.bin"));
        Files.write(new File(ref, "HAL_fullSettingsData.xml").toPath(), new byte[0]);
        assertTrue(StdErr.capture(() -> TestHALSettings.main(new String[0])).contains("[FAIL] All test done"));
    }

    @Test
    public void testExportSettingsComparesWithItsReference() throws Exception
    {
        File ref = new File(HOME, "HCM/HALSettings/IGUANA/standard/case1/HAL");
        exportStandard(ref);
        System.setProperty("DEVICE_PLATFORM", "IGUANA_EMU");
        System.setProperty("DEVICE_MUX_US", "MUX_64x128");

        // TestExportSettings runs as a nested JUnit run, and only whether all its tests succeeded
        // is checked.
        assertTrue(JUnitCore.runClasses(TestExportSettings.class).wasSuccessful());
        changeLastByte(new File(ref, "HAL_settings.bin"));
        assertFalse(JUnitCore.runClasses(TestExportSettings.class).wasSuccessful());
    }

    // =========================================================================================
    // =================================== [PRIVATE AREA] ======================================
    // =========================================================================================
    private static final String HOME = System.getenv("GEK_APP_HOME");

    private final IHAL hal = CaptureHalApiProvider.getHAL();

    private void exportStandard(File dir) throws Exception
    {
        File root = new File(HOME, "HAL");
        hal.initialize(root, root, root, EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_64x128);
        hal.selectFirmware(EnumFirmwareCategory.STANDARD);
        hal.openFirmware();
        hal.configure(hal.loadSettings(new File("settings/HAL_fullSettingsData.xml")));
        hal.exportCurrentSettings(dir.getPath());
        hal.terminate();
    }

    private static void changeLastByte(File file) throws Exception
    {
        try (RandomAccessFile bin = new RandomAccessFile(file, "rw"))
        {
            // read moves the file pointer past the byte, so seek again before writing; last ^ 1
            // flips bit 0, e.g. 0x41 becomes 0x40.
            bin.seek(bin.length() - 1);
            int last = bin.read();
            bin.seek(bin.length() - 1);
            bin.write(last ^ 1);
        }
    }
}
