/*
 * Runs the calibration programs and checks, through a freshly initialized HAL's
 * ICalibrationManager, what they leave stored, then checks the rules of setCalibrationTable.
 * initialize reinitializes the HAL from CaptureHalApiProvider for a platform and mux and returns
 * its manager, so calling it again shows what survived in storage rather than in memory. DEFAULT
 * is the nine-value table expected wherever nothing is stored.
 */
package fr.m2m.tests;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.calibration.ICalibrationData;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.calibration.ICalibrationManager.Type;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

/** TestHALCalibrationManager, TestHALCalibrationManagerApp and the calibration rules. */
public class TestHALCalibrationManagerTest
{
    @Test
    public void walkThroughLeavesTheDefaultsAndADate() throws Throwable
    {
        System.setProperty("PLATFORM", "Iguana_64x128");
        System.setProperty("FIRMWARE", "Standard");

        String log = StdErr.capture(() -> TestHALCalibrationManager.main(new String[0]));

        // Five stores must each report success; split with limit -1 counts occurrences.
        assertEquals(5, log.split("status: true \\(store:true\\)", -1).length - 1);
        ICalibrationManager manager = initialize(EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_64x128);
        assertTrue(manager.isCalibrated());
        // After the walk-through, PA_GAIN tables 0 to 3 must report no calibration and hold
        // DEFAULT, while isCalibrated is still true.
        for (int tableIdx = 0; tableIdx < 4; tableIdx++)
        {
            assertFalse(manager.hasCalibration(Type.PA_GAIN, tableIdx));
            assertArrayEquals(DEFAULT, manager.getCalibrationTable(Type.PA_GAIN, tableIdx).getData(), 0);
        }
    }

    @Test
    public void appStoresThenResetsTheChosenType() throws Throwable
    {
        System.setProperty("PLATFORM", "Salamander_64x128");
        System.setProperty("FIRMWARE", "Standard");
        System.setProperty("UTMODE", "true");

        TestHALCalibrationManagerApp.main(new String[0]);
        ICalibrationManager manager = initialize(EnumPlatform.SALAMANDER, EnumMuxUS.MUX_64x128);
        assertTrue(manager.isCalibrated());
        // In UT mode the app must have stored this UT_GAIN table 0 and left PA_GAIN table 0 unset.
        assertArrayEquals(new double[]{ 0, 0, 20, 20, 40, 40, 60, 60, 80 }, manager.getCalibrationTable(Type.UT_GAIN, 0).getData(), 0);
        assertFalse(manager.hasCalibration(Type.PA_GAIN, 0));

        // With RESET also set, the same app must clear everything: not calibrated, no date, and
        // UT_GAIN table 0 back to DEFAULT.
        System.setProperty("RESET", "true");
        TestHALCalibrationManagerApp.main(new String[0]);
        manager = initialize(EnumPlatform.SALAMANDER, EnumMuxUS.MUX_64x128);
        assertFalse(manager.isCalibrated());
        assertNull(manager.getCalibrationDate());
        assertFalse(manager.hasCalibration(Type.UT_GAIN, 0));
        assertArrayEquals(DEFAULT, manager.getCalibrationTable(Type.UT_GAIN, 0).getData(), 0);
    }

    @Test
    public void tablesOutOfShapeOrRangeAreRefused()
    {
        ICalibrationManager manager = initialize(EnumPlatform.MANTIS_EMU, EnumMuxUS.MUX_16x64);
        ICalibrationData table = manager.getCalibrationTable(Type.PA_GAIN, 0);

        // Eight values where the table has nine must be refused.
        table.setData(new double[8]);
        assertFalse(manager.setCalibrationTable(Type.PA_GAIN, 0, table, false, 0));
        table.setData(new double[]{ -0.5, 10, 20, 30, 40, 50, 60, 70, 80 });
        // The last argument is the allowed deviation: -0.5 lies 0.5 below 0, so 0.4 refuses it and
        // 0.5 accepts it, which means a deviation equal to the bound passes.
        assertFalse(manager.setCalibrationTable(Type.PA_GAIN, 0, table, false, 0.4));
        assertTrue(manager.setCalibrationTable(Type.PA_GAIN, 0, table, false, 0.5));
        table.setData(new double[]{ 0, 10, 20, 30, 40, 50, 60, 70, 81 });
        // 81 lies 1 above 80, more than the 0.5 allowed.
        assertFalse(manager.setCalibrationTable(Type.PA_GAIN, 0, table, false, 0.5));
    }

    @Test
    public void onlyStoredTablesLast()
    {
        ICalibrationManager manager = initialize(EnumPlatform.MANTIS_EMU, EnumMuxUS.MUX_16x64);
        // Reset first so data stored by an earlier run does not decide the outcome.
        manager.resetCalibration(Type.UT_GAIN, 0);
        ICalibrationData table = manager.getCalibrationTable(Type.UT_GAIN, 0);
        table.getData()[1] = 15;

        // With store false the change lives only in memory, so reloadCalibration must bring back
        // DEFAULT.
        assertTrue(manager.setCalibrationTable(Type.UT_GAIN, 0, table, false, 0));
        assertEquals(15, manager.getCalibrationTable(Type.UT_GAIN, 0).getData()[1], 0);
        assertTrue(manager.reloadCalibration(Type.UT_GAIN, 0));
        assertArrayEquals(DEFAULT, manager.getCalibrationTable(Type.UT_GAIN, 0).getData(), 0);

        // With store true it persists, so a new initialize still reads 15.
        assertTrue(manager.setCalibrationTable(Type.UT_GAIN, 0, table, true, 0));
        manager = initialize(EnumPlatform.MANTIS_EMU, EnumMuxUS.MUX_16x64);
        assertTrue(manager.hasCalibration(Type.UT_GAIN, 0));
        assertEquals(15, manager.getCalibrationTable(Type.UT_GAIN, 0).getData()[1], 0);
    }

    // =========================================================================================
    // =================================== [PRIVATE AREA] ======================================
    // =========================================================================================
    private static final double[] DEFAULT = { 0, 10, 20, 30, 40, 50, 60, 70, 80 };

    private static ICalibrationManager initialize(EnumPlatform platform, EnumMuxUS mux)
    {
        IHAL hal = CaptureHalApiProvider.getHAL();
        File root = new File(System.getenv("GEK_APP_HOME"), "HAL");
        hal.initialize(root, root, root, platform, mux);
        return hal.getCalibrationManager();
    }
}
