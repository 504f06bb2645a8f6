/*
 * Regression-tests HAL settings export by comparing each freshly exported HAL_settings.bin byte
 * for byte with a reference copy. When the SETTINGS_REF property is set it runs one configuration
 * named by system properties. Otherwise it walks tmp/HALSettings_Ref under GEK_APP_HOME, reads
 * platform and firmware from the first two directory levels, and treats every
 * HAL_fullSettingsData.xml below them as one configuration whose output goes to the mirrored path
 * under tmp/HALSettings_Cur. Each configuration initializes the HAL, selects and opens firmware,
 * loads and applies the XML, exports, and then closes, unselects and terminates the HAL before the
 * binary comparison.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Stack;

public class TestHALSettings
{

    //****************************************************************************************

    public static void main(String[] args) throws IOException
    {
        IHAL hal = CaptureHalApiProvider.getHAL();

        // Only presence matters here; testOneConfigOnly reads the value again as the reference
        // folder path.
        if(System.getProperty("SETTINGS_REF") != null)
            testOneConfigOnly(hal);
        else
            testAllConfigs(hal);
    }

    //****************************************************************************************

    private static void testAllConfigs(IHAL hal) throws IOException
    {
        File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));
        // Reference and current trees sit side by side, so a relative path under one maps directly
        // onto the other.
        File multiRefRoot = new File(gekAppHomeFile, "tmp/HALSettings_Ref");
        File multiDstRoot = new File(gekAppHomeFile, "tmp/HALSettings_Cur");
        TestAll(hal, multiRefRoot, multiDstRoot);
    }

    //****************************************************************************************

    public static void testOneConfigOnly(IHAL hal) throws IOException
    {
        File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));
        EnumPlatform enumPlatform = getPlatform(System.getProperty("PLATFORM"));
        EnumMuxUS enumMuxUs = getMuxUs(System.getProperty("PLATFORM"));
        EnumFirmwareCategory enumFirmwareCategory = getFirmwareCategory(System.getProperty("FIRMWARE"));

        // Both properties are paths relative to GEK_APP_HOME, and SETTINGS_REF also serves as the
        // test name in the log.
        String settingsRef = System.getProperty("SETTINGS_REF");
        String settingsCur = System.getProperty("SETTINGS_CUR");

        testConfig(hal, enumPlatform, enumMuxUs, enumFirmwareCategory, settingsRef, new File(gekAppHomeFile,settingsRef), new File(gekAppHomeFile,settingsCur));
    }

    //****************************************************************************************

    public static EnumPlatform getPlatform(String platformName)
    {
         // Returns the _EMU platform constants. An unlisted or misspelled name throws
         // UnsupportedOperationException, and null makes the switch throw NullPointerException.
         switch(platformName)
        {
            case "Gekko":
                return EnumPlatform.GEKKO_EMU;
            case "Mantis":
                return EnumPlatform.MANTIS_EMU;
            case "Salamander_64x128":
            case "Salamander_64x64":
            case "Salamander_32x128":
                return EnumPlatform.SALAMANDER_EMU;
            case "Iguana_64x128":
            case "Iguana_64x64":
            case "Iguana_32x128":
                return EnumPlatform.IGUANA_EMU;
            case "Panther":
                return EnumPlatform.PANTHER_EMU;
            default:
                throw new UnsupportedOperationException();
        }
    }

    //****************************************************************************************

    public static EnumMuxUS getMuxUs(String platformName)
    {
        // The suffix after the platform name fixes the mux size, so Iguana_32x128 gives
        // MUX_32x128, while Gekko, Mantis and Panther each map to a single layout.
        switch(platformName)
        {
            case "Gekko":
                return EnumMuxUS.MUX_64x64;
            case "Mantis":
                return EnumMuxUS.MUX_16x64;
            case "Salamander_64x128":
                return EnumMuxUS.MUX_64x128;
            case "Salamander_64x64":
                return EnumMuxUS.MUX_64x64;
            case "Salamander_32x128":
                return EnumMuxUS.MUX_32x128;
            case "Iguana_64x128":
                return EnumMuxUS.MUX_64x128;
            case "Iguana_64x64":
                return EnumMuxUS.MUX_64x64;
            case "Iguana_32x128":
                return EnumMuxUS.MUX_32x128;
            case "Panther":
                return EnumMuxUS.MUX_128x128;
            default:
                throw new UnsupportedOperationException();
        }
    }

    //****************************************************************************************

    public static EnumFirmwareCategory getFirmwareCategory(String firmwareCategoryName)
    {
        // Names are matched case-sensitively, so folder names in the reference tree must spell
        // these exactly, such as AutoTest.
        switch(firmwareCategoryName)
        {
            case "Standard":
                return EnumFirmwareCategory.STANDARD;
            case "TFM":
                return EnumFirmwareCategory.TFM;
            case "ATFM":
                return EnumFirmwareCategory.ATFM;
            case "AutoTest":
                return EnumFirmwareCategory.AUTOTEST;
            default:
                throw new UnsupportedOperationException();
        }
    }

    //****************************************************************************************

    private static void TestAll(IHAL hal, File refRoot, File dstRoot) throws IOException
    {

        // Updated with &= below, so every configuration still runs after a failure, and any single
        // failure turns the final verdict to FAIL.
        boolean globalResult = true;

        // Only directories are taken at the top level, and each name must be a platform that both
        // getPlatform and getMuxUs list.
        File[] refPlatform = refRoot.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isDirectory();
            }
        });

        // platforms
        for(File platform : refPlatform)
        {
            // platformDst is used only for its name, which equals the reference folder's name.
            File platformDst = new File(dstRoot, platform.getName());

            // platform/mux enum
            EnumPlatform enumPlatform = getPlatform(platformDst.getName());
            EnumMuxUS enumMuxUS = getMuxUs(platformDst.getName());

            File[] refFirmware = platform.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }
            });

            // Each second-level folder name must be a category known to getFirmwareCategory, or
            // the whole run stops with UnsupportedOperationException.
            for(File firmware : refFirmware)
            {
                // firmware enum
                EnumFirmwareCategory firmwareCategory = getFirmwareCategory(firmware.getName());

                LogSettings.printLn("[INFO] Platform=" + enumPlatform + "  MuxUS=" + enumMuxUS + "  Firmware=" + firmwareCategory);

                // This is a depth-first walk with an explicit stack: directories are expanded,
                // settings XML files are tested, and other files are filtered out before they are
                // pushed.
                Stack<File> files = new Stack<>();
                files.push(firmware);
                do
                {
                    File file = files.pop();
                    if(file.isDirectory())
                    {
                        File[] items = file.listFiles(new FileFilter()
                        {
                            @Override
                            public boolean accept(File pathname)
                            {
                                // The match ignores case, so hal_fullsettingsdata.xml is found
                                // too, while testConfig then opens the exact name
                                // HAL_fullSettingsData.xml in the same folder.
                                return pathname.isDirectory() || pathname.getName().equalsIgnoreCase("HAL_fullSettingsData.xml");
                            }
                        });
                        // listFiles returns null on an I/O error, and such a directory is then
                        // skipped.
                        if(items != null)
                        {
                            for(File item : items)
                            {
                                files.push(item);
                            }
                        }
                    }
                    else // file
                    {
                        // Strips the refRoot prefix from the XML's folder, so
                        // refRoot/Gekko/Standard/cfg1 maps to dstRoot/Gekko/Standard/cfg1.
                        File dst = new File(dstRoot, file.getParentFile().getAbsolutePath().substring(refRoot.getAbsolutePath().length()));
                        // The test name is the folder path below the firmware folder, cfg1 in that
                        // example. The +1 drops the separator, so an XML placed directly in the
                        // firmware folder makes substring throw StringIndexOutOfBoundsException.
                        globalResult &= testConfig(hal, enumPlatform, enumMuxUS, firmwareCategory, file.getParentFile().getAbsolutePath().substring(firmware.getAbsolutePath().length()+1), file.getParentFile(), dst);
                    }
                }
                while(files.size() > 0);
            }
        }
        LogSettings.printLn("[INFO] ----------------------------------------------------");
        LogSettings.printLn((globalResult ? "[PASS]" : "[FAIL]") + " All test done !");

    }

    //****************************************************************************************

    private static boolean testConfig(IHAL hal, EnumPlatform enumPlatform, EnumMuxUS enumMuxUS, EnumFirmwareCategory enumFirmwareCategory, String testName, File refRoot, File dstRoot) throws IOException
    {
        File ref = new File(refRoot, "HAL_settings.bin");
        File bin = new File(dstRoot, "HAL_settings.bin");

        // The id is read from the reference binary before export, so a missing reference file
        // fails here with HALException before the HAL is touched.
        int settingsId = getSettingsId(ref);

        boolean exported = false;
        try
        {
            // Export errors are printed and fail the test, so a file left in dstRoot by an
            // earlier run is not compared.
            exportHALSettings(hal, enumPlatform, enumMuxUS, enumFirmwareCategory, new File(refRoot, "HAL_fullSettingsData.xml" ), dstRoot, settingsId);
            exported = true;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
        
        // compare files
        boolean binaryFileIdentical = exported && compareBinaryFile(ref, bin);

        // print result
        StringBuilder sb = new StringBuilder();
        sb.append(binaryFileIdentical ? "[PASS]" : "[FAIL]");
        sb.append(" ");
        sb.append(testName);
        sb.append("   Compare:");
        sb.append(" - <" + ref.getAbsolutePath() + ">");
        sb.append(" - <" + bin.getAbsolutePath() + ">");
        sb.append(" Result: " + (binaryFileIdentical ? "identical" : "different"));

        LogSettings.printLn(sb.toString());

        return binaryFileIdentical;
    }

    //****************************************************************************************

    private static int getSettingsId(File settingsFile)
    {
        // Reads the first 8 bytes as two ints in the machine's native byte order; on a
        // little-endian machine the bytes 01 00 00 00 2A 00 00 00 give id 42.
        try(InputStream bin = new BufferedInputStream(new FileInputStream(settingsFile));)
        {
            byte[] bytes = new byte[8];
            // A single read may return fewer than 8 bytes, and any bytes it doesn't fill stay
            // zero.
            bin.read(bytes);

            ByteBuffer bb = ByteBuffer.wrap(bytes);
            bb.order(ByteOrder.nativeOrder());
            IntBuffer data = bb.asIntBuffer();

            // skip the first int, the id is the second one
            data.get();
            return data.get();
        }
        catch(IOException e)
        {
            // An IOException, including a missing file, is rethrown unchecked as HALException.
            throw new HALException(e);
        }
    }

    //****************************************************************************************

    private static void exportHALSettings(IHAL hal, EnumPlatform enumPlatform, EnumMuxUS enumMuxUS, EnumFirmwareCategory enumFirmwareCategory, File halSettingsFile, File halExportRoot, int settingsId) throws IOException
    {

        try
        {
            // HAL instance
            File halRootFile = new File(System.getenv("GEK_APP_HOME"), "HAL");
            // The HAL is initialized again for each configuration, since the finally block below
            // terminates it after every export.
            hal.initialize(halRootFile, halRootFile, halRootFile, enumPlatform, enumMuxUS);
    
            // -------------------------------------------------
            // select firmware first aside hal settings loading
            //--------------------------------------------------
            LogSettings.Chrono chrono = new LogSettings.Chrono();
            // This timing covers both select and open; the chrono is started again later for
            // configure alone.
            chrono.start();
            hal.selectFirmware(enumFirmwareCategory);
    
            // open containers
            //--------------------------------------------------
            hal.openFirmware();
            chrono.stop();
            LogSettings.printLn("OpenFirmware" + chrono.getDeltaMsStr(""));
    
            //--------------------------------------------
            // Configure settings
            //--------------------------------------------
    
            IFullSettingsData data = hal.loadSettings(halSettingsFile);
    
            chrono.start();
            // The settings XML is loaded after the firmware is open and applied with configure
            // before the export call.
            hal.configure(data);
            chrono.stop();
            LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));
    
            // export current settings
            //--------------------------------------------------
            hal.exportCurrentSettings(halExportRoot.getAbsolutePath());
    
            // close containers
            //--------------------------------------------------
            hal.closeFirmware();
    
            // unselect firmware
            //--------------------------------------------------
            hal.unselectFirmware();

        }
        catch(Throwable t)
        {
            throw t;
        }
        finally
        {
            // terminate runs whether the export succeeded or threw, so the next configuration
            // starts from a terminated HAL.
            if(hal != null)
            {
                hal.terminate();
            }
        }

    }

    //****************************************************************************************

    private static boolean compareBinaryFile(File file1, File file2)
    {
        // This size check comes first. File.length gives 0 for a missing file, so two missing
        // files pass here, and the open below then throws, wrapped as HALException.
        if(file1.length() != file2.length())
        {
            return false;
        }

        try(InputStream in1 = new BufferedInputStream(new FileInputStream(file1));
                InputStream in2 = new BufferedInputStream(new FileInputStream(file2));)
        {
            int value1;
            do
            {
                // read returns -1 at end of stream; since the lengths match, both streams reach -1
                // together, the values agree, and the loop exits to return true.
                value1 = in1.read();

                int value2 = in2.read();
                if(value1 != value2)
                {
                    return false;
                }
            }
            while(value1 >= 0);

            return true;
        }
        catch(IOException e)
        {
            // I/O errors surface as an unchecked HALException rather than as a false result.
            throw new HALException(e);
        }

    }

    //****************************************************************************************

    /*END*/
}
