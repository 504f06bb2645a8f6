/*
 * Performs one calibration action per run on a non-emulated HAL platform, with the action chosen
 * by system properties. After it initializes from GEK_APP_HOME/HAL and selects and then opens the
 * firmware, it sets or resets the calibration date according to RESET and picks UT or PA gain
 * according to UTMODE. Then, for each table of that type, it either restores the default or writes
 * and stores a staircase built from the table's calibrated range, logging the table before and
 * after. The firmware is closed and unselected at the end.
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
 * All members are static; getPlatform here is separate from the one in TestHALSettings.
 */
public class TestHALCalibrationManagerApp
{

    //****************************************************************************************

    
    public static EnumPlatform getPlatform(String platformName)
    {
         // Maps to the non-emulated platform constants, unlike TestHALSettings.getPlatform. Iguana
         // names are not listed here and fall to the default, and a null name makes the switch
         // throw NullPointerException.
         switch(platformName)
        {
            case "Gekko":
                return EnumPlatform.GEKKO;
            case "Mantis":
                return EnumPlatform.MANTIS;
            case "Salamander_64x128":
            // All three Salamander sizes give one platform; the size is resolved separately by
            // getMuxUs.
            case "Salamander_64x64":
            case "Salamander_32x128":
                return EnumPlatform.SALAMANDER;
            case "Panther":
                return EnumPlatform.PANTHER;
            default:
                throw new UnsupportedOperationException();
        }
    }
    
    
    public static void main(String[] args) throws IOException
    {
        IHAL hal = CaptureHalApiProvider.getHAL();

        File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));
        EnumPlatform enumPlatform = getPlatform(System.getProperty("PLATFORM"));
        // The mux layout still comes from TestHALSettings, so the same PLATFORM string feeds both
        // lookups.
        EnumMuxUS enumMuxUs = TestHALSettings.getMuxUs(System.getProperty("PLATFORM"));
        EnumFirmwareCategory enumFirmwareCategory = TestHALSettings.getFirmwareCategory(System.getProperty("FIRMWARE"));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so an unset property
        // reads as false and selects the set-calibration path.
        boolean reset = Boolean.parseBoolean(System.getProperty("RESET"));
        boolean utmode = Boolean.parseBoolean(System.getProperty("UTMODE"));

        File halRootFile = new File(gekAppHomeFile, "HAL");
        hal.initialize(halRootFile, halRootFile, halRootFile, enumPlatform, enumMuxUs);

        // -------------------------------------------------
        // select firmware first aside hal settings loading
        //--------------------------------------------------
        LogSettings.Chrono chrono = new LogSettings.Chrono();
        chrono.start();
        hal.selectFirmware(enumFirmwareCategory);
        chrono.stop();
        LogSettings.printLn("SelectFirmware" + chrono.getDeltaMsStr(""));

         // open containers
        //--------------------------------------------------
        chrono.start();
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
        // RESET drives both this date action and the per-table action below, so a run never mixes
        // reset and modification.
        if(reset)
        {
            LogSettings.printLn("Reset calib");
            hal.getCalibrationManager().resetCalibrationDate();
        }
        else
        {
            LogSettings.printLn("Do calib");
            hal.getCalibrationManager().setCalibrationDate();
        }
        LogSettings.printLn("System calibrated: " + hal.getCalibrationManager().isCalibrated()+"  date: "+hal.getCalibrationManager().getCalibrationDate());
        // UTMODE false, including unset, selects PA_GAIN.
        ICalibrationManager.Type type = (utmode)?(ICalibrationManager.Type.UT_GAIN):(ICalibrationManager.Type.PA_GAIN);
                

                // get count of tables
        int tableCount = hal.getCalibrationManager().getCalibrationTableCount(type);
        LogSettings.printLn("Calibration table count: " + tableCount);

        // tableCount is only logged; the loop bound queries the manager again on every pass.
        for(int tableIdx=0;tableIdx<hal.getCalibrationManager().getCalibrationTableCount(type);tableIdx++)
        {
            // get table data
            ICalibrationData calibrationData = hal.getCalibrationManager().getCalibrationTable(type, tableIdx);
            LogSettings.printLn("table #" + tableIdx + ": \n" + calibrationData.toString());
            // Expects a non-empty table, since the first, middle (length/2) and last indices are
            // read, for example 0, 3 and 6 for seven values.
            LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");

            // reset calibration
            if(reset)
            {
                boolean status = hal.getCalibrationManager().resetCalibration(type, tableIdx);
                LogSettings.printLn("Calibration table reset status: " + status);
            }
            else // set table with modifications
            {
                double[] data = new double[calibrationData.getData().length];
                // With min 10, max 16 and 4 values, step is 2, and the ramp 10,12,14,16 becomes
                // 10,10,14,14 once odd entries copy their predecessor.
                double step = (calibrationData.getMaxCalibrated()-calibrationData.getMinCalibrated())/(data.length-1);
                for(int i=0;i<data.length;i++)
                {
                    data[i] = calibrationData.getMinCalibrated()+i*step;
                    data[i] = (i%2==0)?data[i]:data[i-1];
                }
                calibrationData.setData(data);

                // The staircase is written with store=true in a single call.
                boolean status = hal.getCalibrationManager().setCalibrationTable(type, tableIdx, calibrationData, true, 0.0);
                LogSettings.printLn("Calibration table modification status: " + status);
            }
            // Both branches read the table again so the log shows what the manager returns after
            // the action.
            calibrationData = hal.getCalibrationManager().getCalibrationTable(type, tableIdx);
            LogSettings.printLn("new table #" + tableIdx + ": \n" + calibrationData.toString());
            LogSettings.printLn("Count of table values: " + calibrationData.getData().length + " (first value: " + calibrationData.getData()[0]+" middle value: "+calibrationData.getData()[calibrationData.getData().length/2]+" last value: "+calibrationData.getData()[calibrationData.getData().length-1]+")");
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
        // Interruption is rethrown unchecked, with the InterruptedException as its cause.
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
