/*
 * Drives a HAL instance through a scripted calibration session and logs each result. It
 * initializes the HAL from the HAL folder under GEK_APP_HOME, with the PLATFORM and FIRMWARE
 * system properties mapped by TestHALSettings, and then selects and opens the firmware. It toggles
 * the global calibration date, and for every calibration type the manager accepts it runs each
 * table through six logged phases: read, local edit, unstored write, reload, stored write and
 * reset to default. At the end the firmware is closed and then unselected, the reverse of the
 * opening order.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.calibration.ICalibrationData;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;
import java.io.IOException;

/**
 * Holds only static members; the whole session runs inside main.
 */
public class TestHALCalibrationManager
{

    //****************************************************************************************

    public static void main(String[] args) throws IOException
    {
        // One HAL object from the provider serves every step below, so all later calls act on the
        // state it builds up.
        IHAL hal = CaptureHalApiProvider.getHAL();

        // System.getenv returns null when GEK_APP_HOME is unset, and new File then throws
        // NullPointerException before any HAL work starts.
        File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));
        // TestHALSettings maps the name to an _EMU platform constant and to a mux size, and throws
        // UnsupportedOperationException for a name it doesn't list; an unset property gives null,
        // which makes its switch throw NullPointerException.
        EnumPlatform enumPlatform = TestHALSettings.getPlatform(System.getProperty("PLATFORM"));
        EnumMuxUS enumMuxUs = TestHALSettings.getMuxUs(System.getProperty("PLATFORM"));
        EnumFirmwareCategory enumFirmwareCategory = TestHALSettings.getFirmwareCategory(System.getProperty("FIRMWARE"));

        File halRootFile = new File(gekAppHomeFile, "HAL");
        // The same HAL folder is passed for all three directory arguments, and initialization
        // comes before any firmware call.
        hal.initialize(halRootFile, halRootFile, halRootFile, enumPlatform, enumMuxUs);

        // -------------------------------------------------
        // select firmware first aside hal settings loading
        //--------------------------------------------------
        LogSettings.Chrono chrono = new LogSettings.Chrono();
        chrono.start();
        // Selection is timed on its own; the chrono is started again afterwards so the open step
        // gets its own delta.
        hal.selectFirmware(enumFirmwareCategory);
        chrono.stop();
        LogSettings.printLn("SelectFirmware" + chrono.getDeltaMsStr(""));

         // open containers
        //--------------------------------------------------
        chrono.start();
        // Opening follows selection, and closeFirmware and unselectFirmware at the end undo these
        // two steps in reverse order.
        hal.openFirmware();
        chrono.stop();
        LogSettings.printLn("OpenFirmware" + chrono.getDeltaMsStr(""));

        //--------------------------------------------------
        //                 Calibration Manager
        //--------------------------------------------------
        System.err.println("--------------------------------------------------");
        
        // --------------------
        // reset calibration
        //---------------------
        LogSettings.printLn("System calibrated: " + hal.getCalibrationManager().isCalibrated()+"  date: "+hal.getCalibrationManager().getCalibrationDate());
        LogSettings.printLn("Do calib");
        // The sequence is set, reset, set, with a fresh isCalibrated and date printout after each
        // change, so the date is left set when the table loop starts.
        hal.getCalibrationManager().setCalibrationDate();
        LogSettings.printLn("System calibrated: " + hal.getCalibrationManager().isCalibrated()+"  date: "+hal.getCalibrationManager().getCalibrationDate());
        LogSettings.printLn("Reset calib");
        hal.getCalibrationManager().resetCalibrationDate();
        LogSettings.printLn("System calibrated: " + hal.getCalibrationManager().isCalibrated()+"  date: "+hal.getCalibrationManager().getCalibrationDate());
        LogSettings.printLn("Do calib");
        hal.getCalibrationManager().setCalibrationDate();
        LogSettings.printLn("System calibrated: " + hal.getCalibrationManager().isCalibrated()+"  date: "+hal.getCalibrationManager().getCalibrationDate());
        // Every constant of Type is tried; a type for which canBeCalibrated is false is only
        // reported and not exercised.
        for(ICalibrationManager.Type type : ICalibrationManager.Type.values())
        {
            System.err.println();
            LogSettings.printLn("Can be calibrated <" + type + ">: " + hal.getCalibrationManager().canBeCalibrated(type));
            if(hal.getCalibrationManager().canBeCalibrated(type))
            {
                // get count of tables
                LogSettings.printLn("Calibration table count: " + hal.getCalibrationManager().getCalibrationTableCount(type));

                // The bound calls getCalibrationTableCount again on every pass rather than reusing
                // the value printed above.
                for(int tableIdx=0;tableIdx<hal.getCalibrationManager().getCalibrationTableCount(type);tableIdx++)
                {
                    System.err.println("------------------------------------------------------------");
                    LogSettings.printLn("Is calibrated <" + type + ">: " + hal.getCalibrationManager().hasCalibration(type, tableIdx));
                    System.err.println("- A] ------------");
                    // get table data
                    ICalibrationData calibrationData = hal.getCalibrationManager().getCalibrationTable(type, tableIdx);
                    LogSettings.printLn("table #" + tableIdx + ": \n" + calibrationData.toString());
                    // Samples the first, middle and last values; with 5 values those are indices
                    // 0, 2 and 4. An empty table makes the read of index 0 throw
                    // ArrayIndexOutOfBoundsException.
                    LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");

                    System.err.println("- B] ------------");
                    // set table with modifications
                    LogSettings.printLn("Table modifications...");
                    // Builds a staircase with as many entries as the current table, spanning its
                    // calibrated range.
                    double[] data = new double[calibrationData.getData().length];
                    // The range is spread over length-1 gaps so the last index lands on the max;
                    // min 0, max 3 and 4 values give step 1.
                    double step = (calibrationData.getMaxCalibrated()-calibrationData.getMinCalibrated())/(data.length-1);
                    for(int i=0;i<data.length;i++)
                    {
                        data[i] = calibrationData.getMinCalibrated()+i*step;
                        // Odd entries copy their predecessor, so 0,1,2,3 becomes 0,0,2,2. i is 0
                        // on the first pass and takes the even branch, so index -1 is never read.
                        data[i] = (i%2==0)?data[i]:data[i-1];
                    }
                    // The edited values are applied to the fetched object and printed before the
                    // manager is asked to take them.
                    calibrationData.setData(data);
                    LogSettings.printLn("table #" + tableIdx + ": \n" + calibrationData.toString());
                    LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");

                    System.err.println("- C] ------------");
                    // Phase C passes store=false. The table is then fetched again so the log shows
                    // what the manager now returns for this index.
                    boolean status = hal.getCalibrationManager().setCalibrationTable(type, tableIdx, calibrationData, false, 0.0);
                    LogSettings.printLn("Calibration table modification status: " + status +" (store:false)");
                    calibrationData = hal.getCalibrationManager().getCalibrationTable(type, tableIdx);
                    LogSettings.printLn("new table #" + tableIdx + ": \n" + calibrationData.toString());
                    LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");

                    System.err.println("- D] ------------");
                    // reload calibration
                    LogSettings.printLn("Reload calibration table...");
                    // Phase D asks the manager to reload this table, then reads it back for
                    // comparison with phase C.
                    status = hal.getCalibrationManager().reloadCalibration(type, tableIdx);
                    LogSettings.printLn("Calibration table reset status: " + status);
                    calibrationData = hal.getCalibrationManager().getCalibrationTable(type, tableIdx);
                    LogSettings.printLn("new table #" + tableIdx + ": \n" + calibrationData.toString());
                    LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");

                    System.err.println("------------------------------------------------------------");
                    System.err.println("- E] ------------");
                    // The staircase array built in phase B is applied to the reloaded table object
                    // before the stored write.
                    calibrationData.setData(data);
                    // Phase E repeats the write with store=true.
                    status = hal.getCalibrationManager().setCalibrationTable(type, tableIdx, calibrationData, true, 0.0);
                    LogSettings.printLn("Calibration table modification status: " + status +" (store:true)");
                    calibrationData = hal.getCalibrationManager().getCalibrationTable(type, tableIdx);
                    LogSettings.printLn("new table #" + tableIdx + ": \n" + calibrationData.toString());
                    LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");

                    System.err.println("- F] ------------");
                    // reset calibration
                    LogSettings.printLn("Restore default table...");
                    // Phase F asks the manager to restore this table's default, so each pass ends
                    // with a reset request for its table.
                    status = hal.getCalibrationManager().resetCalibration(type, tableIdx);
                    LogSettings.printLn("Calibration table reset status: " + status);
                    calibrationData = hal.getCalibrationManager().getCalibrationTable(type, tableIdx);
                    LogSettings.printLn("new table #" + tableIdx + ": \n" + calibrationData.toString());
                    LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");

                    System.err.println("------------------------------------------------------------");
                }
            }
        }
        System.err.println("--------------------------------------------------");

        
        // close containers
        //--------------------------------------------------
        hal.closeFirmware();

        // unselect firmware
        //--------------------------------------------------
        hal.unselectFirmware();

    }

    //****************************************************************************************

    private static void sleep(int millis)
    {
        // Interruption is rethrown as an unchecked RuntimeException, so callers need no throws
        // clause; Thread.sleep clears the interrupt flag when it throws.
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    //****************************************************************************************

    /*END*/
}
