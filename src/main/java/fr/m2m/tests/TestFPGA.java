/*
 * Runs a stress test that repeatedly opens and closes FPGA firmware through the HAL, alternating
 * between two firmware categories, optionally configuring acquisition and checking visualization
 * frames, then prints timing and error-count statistics. Settings come from system properties and
 * the GEK_APP_HOME environment variable. Before the HAL is obtained, javassist rewrites the HAL's
 * DataProviderAPI.dispatchSessionErrorCode so that each call first reaches
 * onDispatchSessionErrorCode here. That method counts codes in a shared static map and can pause
 * on codes chosen through BREAK_ON. Frame-check failures go through the same counter, and
 * printStats reads the map every ten iterations and at the end.
 */
package fr.m2m.tests;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EPowerSaveMode;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.tests.tools.TeeOutputStreamCond;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class TestFPGA
{
    public static void main(String[] args) throws IOException
    {
        // Both log flags are switched off before the test starts, so they apply to every HAL call
        // made during the run.
        LogSettings.LOG_ACQUISITION_INFO = false;
        LogSettings.LOG_FIR_FREQUENCY   = false;

        testFPGA();
    }

    /**
     * Sends both stdout and stderr into one autoflushing stream, so later output lands on the
     * console and in the file in the order it is written. The "log" directory is created relative
     * to the working directory; logFile is opened as given.
     */
    private static void intializeStdStreamToLogFile(String logFile)
    {
        try
        {
            File logDir = new File("log");

            if (!logDir.exists())
                logDir.mkdirs();

            // System.out is read before setOut replaces it, so the tee receives the original
            // console stream rather than itself.
            PrintStream psLog = new PrintStream(new TeeOutputStreamCond(System.out, new FileOutputStream(logFile)), true);

            System.setOut(psLog);
            System.setErr(psLog);
        }
        catch (FileNotFoundException e)
        {
            // A log file that cannot be opened stops the whole test instead of running without a
            // log.
            throw new RuntimeException(e);
        }
    }

    private enum EDPCSessionErrorEx
    {
        DPC_Session_NoError,
        DPC_Session_FPGAError,
        DPC_Session_FPGA_DDRError,
        DPC_Session_GenericError,
        DPC_Session_GPIOError,
        DPC_Session_PlatformError,
        DPC_NoDisplayFrame,
        DPC_BadFrame
    }

    /**
     * Holds the count per code. It is seeded with zeros after the HAL is initialized, and
     * printStats prints every key in it, including codes that stayed at zero.
     */
    private static Map<EDPCSessionErrorEx, Integer> sessionErrorMap = new HashMap<>();
    /**
     * Holds the codes that pause the run; it is filled from the BREAK_ON property.
     */
    private static Set<EDPCSessionErrorEx> sessionErrorBreakSet = new HashSet<>();

    /**
     * This overload is the entry point the injected HAL code calls with the HAL method's own
     * arguments. valueOf throws IllegalArgumentException for a name that is not one of the
     * constants.
     */
    public static void onDispatchSessionErrorCode(boolean sessionOpened, String lastErrCodeName, int nRetry)
    {
        onDispatchSessionErrorCode(sessionOpened, EDPCSessionErrorEx.valueOf(lastErrCodeName), nRetry);
    }

    public static void onDispatchSessionErrorCode(boolean sessionOpened, EDPCSessionErrorEx code, int nRetry)
    {
        // Every constant is listed, so every code reaching this method is counted, including
        // DPC_Session_NoError.
        switch (code)
        {
            case DPC_Session_NoError:
            case DPC_Session_GenericError:
            case DPC_Session_FPGAError:
            case DPC_Session_FPGA_DDRError:
            case DPC_NoDisplayFrame:
            case DPC_BadFrame:
            case DPC_Session_GPIOError:
            case DPC_Session_PlatformError:
                // getOrDefault makes the first occurrence of a code not yet seeded start from
                // zero.
                Integer counter = sessionErrorMap.getOrDefault(code, 0);
                sessionErrorMap.put(code, counter + 1);
                break;
            default:
                break;
        }

        // The breakpoint is checked after counting, so the code that triggers the pause is already
        // included in the stats.
        if (sessionErrorBreakSet.contains(code))
        {
            LogSettings.printLn("@ ######################### BREAKPOINT #######################");
            LogSettings.printLn("@ " + code.name() + " occured !");
            LogSettings.printLn("@ ############################################################");
            LogSettings.printLn("@ Press a key to continue ...");

            try
            {
                // Blocks until one byte arrives on standard input, pausing the HAL thread that
                // dispatched the code.
                System.in.read();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private static void testFPGA() throws IOException
    {
        // GEK_APP_HOME must be set even when HAL_ROOT is given, because the File constructor
        // throws NullPointerException on a null path.
        File gekAppHomeFile          = new File(System.getenv("GEK_APP_HOME"));
        boolean emulation            = Boolean.parseBoolean(System.getProperty("EMULATION", "false"));
        EnumPlatform enumPlatform    = getPlatform(System.getProperty("PLATFORM"), emulation);
        EnumMuxUS enumMuxUs          = getMuxUs(System.getProperty("MUX_US"));
        EnumFirmwareCategory enumFirmwareCategory1 = getFirmwareCategory(System.getProperty("FIRMWARE1"));
        EnumFirmwareCategory enumFirmwareCategory2 = getFirmwareCategory(System.getProperty("FIRMWARE2"));
        // ITERATION_COUNT is required; parseInt throws when it is missing. A negative value makes
        // the loop run until an exception ends it.
        int iterationCount           = Integer.parseInt(System.getProperty("ITERATION_COUNT"));
        boolean usePowerManagement   = Boolean.parseBoolean(System.getProperty("USE_POWER_MANAGEMENT"));
        boolean useSettings          = Boolean.parseBoolean(System.getProperty("USE_SETTINGS"));
        String settings1             = System.getProperty("SETTINGS_FILE1");
        String settings2             = System.getProperty("SETTINGS_FILE2");
        String logFile               = System.getProperty("LOGFILE");
        String breakOn               = System.getProperty("BREAK_ON", "");
        String halRoot               = System.getProperty("HAL_ROOT", "");

        if (logFile != null)
        {
            intializeStdStreamToLogFile(logFile);
            System.out.println("@");
        }

        // Hook the HAL's session error dispatch so that every error code is counted here
        decorateClass("fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI", "dispatchSessionErrorCode", new String[]{ "boolean", "java.lang.String", "int" }, "fr.m2m.tests.TestFPGA.onDispatchSessionErrorCode(sessionOpened, lastErrCodeName, nRetry);");
        // Decoration must be committed before anything loads the HAL controller class. toClass
        // defines the modified bytecode as a new class, and a class the loader has already loaded
        // cannot be replaced this way.
        commitAllClassDecoration();

        if (!breakOn.isEmpty())
        {
            // BREAK_ON takes comma-separated names, trimmed. For example "DPC_BadFrame,
            // DPC_Session_GPIOError" adds two codes; other names must match the constants exactly,
            // since valueOf is case-sensitive.
            String[] breakOnName = breakOn.split(",");

            for (String name : breakOnName)
            {
                name = name.trim();

                // ALL_ERROR, in any case, adds every code except DPC_Session_NoError.
                if (name.equalsIgnoreCase("ALL_ERROR"))
                {
                    for (EDPCSessionErrorEx value : EDPCSessionErrorEx.values())
                        if (value != EDPCSessionErrorEx.DPC_Session_NoError)
                            sessionErrorBreakSet.add(value);

                    continue;
                }

                sessionErrorBreakSet.add(EDPCSessionErrorEx.valueOf(name));
            }
        }

        LogSettings.printLn("@Test on " + enumPlatform + "  " + enumMuxUs + "   Fw1=" + enumFirmwareCategory1 + "  Fw2=" + enumFirmwareCategory2 + " usePowerManagement=" + usePowerManagement);

        // An empty HAL_ROOT falls back to the HAL folder under GEK_APP_HOME; the same directory is
        // passed for all three HAL roots.
        File halRootFile = halRoot.isEmpty() ? new File(gekAppHomeFile, "HAL") : new File(halRoot);
        IHAL hal = CaptureHalApiProvider.getHAL();
        hal.initialize(halRootFile, halRootFile, halRootFile, enumPlatform, enumMuxUs);

        // Seeding runs after initialize, so it resets to zero any count the hook recorded during
        // initialize. Frame codes are left out when settings are not used, because no frames are
        // checked then.
        for (EDPCSessionErrorEx value : EDPCSessionErrorEx.values())
        {
            if (!useSettings && (value == EDPCSessionErrorEx.DPC_BadFrame || value == EDPCSessionErrorEx.DPC_NoDisplayFrame))
                continue;

            sessionErrorMap.put(value, 0);
        }

        hal.selectFirmware(enumFirmwareCategory1);

        // Without power management, the save mode is disabled once here and is not touched inside
        // the loop.
        if (!usePowerManagement)
        {
            hal.setPowerSaveMode(EPowerSaveMode.None);
        }

        int i = 0;
        double openSessionTimeMin = Double.POSITIVE_INFINITY;
        double openSessionTimeMax = Double.NEGATIVE_INFINITY;
        double openSessionTimeAvg = 0;
        // The group size sets both the progress header and the periodic stats. With 25 iterations,
        // stats print after iterations 10 and 20, then once more at the end.
        int groupIterationSize = 10;
        LogSettings.Chrono chronoOpenSession = new LogSettings.Chrono();

        double iterationTimeMin = Double.POSITIVE_INFINITY;
        double iterationTimeMax = Double.NEGATIVE_INFINITY;
        double iterationTimeAvg = 0;
        LogSettings.Chrono chronoIteration = new LogSettings.Chrono();
        String errorMsg = null;

        try
        {
            // Iteration i opens the firmware selected at the end of iteration i-1. Iteration 0
            // uses FIRMWARE1 with SETTINGS_FILE1, iteration 1 uses FIRMWARE2 with SETTINGS_FILE2,
            // and so on.
            while (iterationCount < 0 || i < iterationCount)
            {
                chronoIteration.start();

                if ((i % groupIterationSize) == 0)
                {
                    System.err.println("@");
                    LogSettings.printLn("[INFO] @Iteration #" + i + " to " + (i + groupIterationSize) + " (of " + iterationCount + ") in progress...");
                }

                LogSettings.printLn("[INFO] Iteration #" + i);

                // Open-session time covers the optional power-mode change plus openFirmware.
                chronoOpenSession.start();

                // With power management, each iteration leaves the save mode before opening and
                // sets Level_1 after closing.
                if (usePowerManagement)
                {
                    hal.setPowerSaveMode(EPowerSaveMode.None);
                }

                hal.openFirmware();

                chronoOpenSession.stop();

                if (openSessionTimeMin > chronoOpenSession.getDeltaMs())
                    openSessionTimeMin = chronoOpenSession.getDeltaMs();

                if (openSessionTimeMax < chronoOpenSession.getDeltaMs())
                    openSessionTimeMax = chronoOpenSession.getDeltaMs();

                openSessionTimeAvg += chronoOpenSession.getDeltaMs();

                if (useSettings)
                {
                    IFullSettingsData data = hal.loadSettings(new File(i % 2 == 0 ? settings1 : settings2));

                    hal.configure(data);
                    IAcquisitionEngine acquisitionEngine = hal.getAcquisitionEngine();
                    acquisitionEngine.start(EAcquisitionMode.VISUALIZATION);

                    // Reads up to five frames. After the fifth, --cptIt takes it from 1 to 0 and
                    // the loop ends; an error sets it to 0, so the decrement gives -1 and the loop
                    // ends at once.
                    int cptIt = 5;
                    do
                    {
                        long t0 = System.currentTimeMillis();

                        // Polls every 5 ms for at most 5000 ms. lockVisualizationData is then
                        // called whether data arrived or not, and a null frame is treated as the
                        // timeout.
                        while(!acquisitionEngine.hasDataReady() && (System.currentTimeMillis() - t0 < 5_000)) {sleep(5);}

                        IFrame frame = acquisitionEngine.lockVisualizationData();

                        if ( frame == null)
                        {
                            LogSettings.printLn("##############################################");
                            LogSettings.printLn("No display frame (Timeout 5s)!");
                            LogSettings.printLn("##############################################");
                            cptIt = 0;

                            onDispatchSessionErrorCode(true, EDPCSessionErrorEx.DPC_NoDisplayFrame, 0);
                        }
                        // The first word of a valid frame holds a fixed marker value
                        else if ((frame.getBufferView(0, 4).getInt() != 0xffceacea))
                        {
                            LogSettings.printLn("##############################################");
                            LogSettings.printLn("[FAIL] Bad frame !");
                            LogSettings.printLn("##############################################");

                            cptIt = 0;
                            onDispatchSessionErrorCode(true, EDPCSessionErrorEx.DPC_BadFrame, 0);
                        }
                        else
                            LogSettings.printLn("Frame #" + frame.getBufferView(16, 4).getInt(0) + "  time=" + frame.getBufferView(32, 4).getInt(0));

                        // Unlocking only non-null frames keeps each lock paired with exactly one
                        // unlock.
                        if ( frame != null)
                            acquisitionEngine.unlockVisualizationData();

                    }while(--cptIt > 0);

                    // The engine is stopped before closeFirmware, so acquisition never runs on a
                    // closed session.
                    acquisitionEngine.stop();
                }

                hal.closeFirmware();

                if (usePowerManagement)
                {
                    hal.setPowerSaveMode(EPowerSaveMode.Level_1);
                }

                // Unselecting before selecting the other category is what alternates the firmware.
                // The selection made here is the one the next iteration opens.
                hal.unselectFirmware();
                hal.selectFirmware(i % 2 == 0 ? enumFirmwareCategory2 : enumFirmwareCategory1);

                // i is incremented before the stats check, so it counts finished iterations. That
                // makes the averages divide by the right number.
                ++i;

                chronoIteration.stop();

                if (iterationTimeMin > chronoIteration.getDeltaMs())
                    iterationTimeMin = chronoIteration.getDeltaMs();

                if (iterationTimeMax < chronoIteration.getDeltaMs())
                    iterationTimeMax = chronoIteration.getDeltaMs();

                iterationTimeAvg += chronoIteration.getDeltaMs();

                if ((i % groupIterationSize) == 0)
                    printStats(i, openSessionTimeMin, openSessionTimeMax, openSessionTimeAvg, iterationTimeMin, iterationTimeMax, iterationTimeAvg);
            }

            if (!usePowerManagement)
                hal.setPowerSaveMode(EPowerSaveMode.None);
        }
        catch (Throwable t)
        {
            // Any failure ends the loop. The message is kept and printed after the final stats, so
            // it is not lost among the periodic output.
            StringBuilder sb = new StringBuilder();
            sb.append("@--------------------------------------------------------------------------------\n");
            sb.append("@------------------------------- FATAL ERROR ------------------------------------\n");
            sb.append("@--------------------------------------------------------------------------------\n");
            sb.append("@ Fail to communicate with firmware !\n");
            sb.append("@ " + generateStackTrace(t).replaceAll("\n", "\n@") + "\n");
            sb.append("@--------------------------------------------------------------------------------");

            errorMsg = sb.toString();

            // Counts the iteration that was running when the failure happened, so the totals
            // include it.
            ++i;
        }

        // Releases the firmware that was last selected, whether the loop finished or failed, and
        // then shuts the HAL down.
        hal.unselectFirmware();
        hal.terminate();

        System.out.println("@");
        System.out.println("@");
        System.out.println("@ END OF TEST");
        System.out.println("@");
        printStats(i, openSessionTimeMin, openSessionTimeMax, openSessionTimeAvg, iterationTimeMin, iterationTimeMax, iterationTimeAvg);

        if (errorMsg != null)
            System.out.println(errorMsg);

        System.out.flush();
        System.err.flush();
    }

    /**
     * Captures the full stack trace as text. The caller prefixes every line with "@" to match the
     * rest of the report.
     */
    private static String generateStackTrace(Throwable e)
    {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        e.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }


    /**
     * Each time is in milliseconds, and averages are running sums divided by i. For example, 45000
     * ms over 10 iterations prints "4.50s", and 3 errors in 20 iterations prints 15.00%. If no
     * iteration completed, min and max are still infinite.
     */
    private static void printStats(int i, double openSessionTimeMin, double openSessionTimeMax, double openSessionTimeAvg, double iterationTimeMin, double iterationTimeMax, double iterationTimeAvg)
    {
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ # " + i + " iterations");
        sessionErrorMap.forEach((code, nCount) -> System.out.println("@ # " + nCount + " (" + String.format("%6.2f", (nCount * 100.0 / i)) + "%) {" + code.name() + "}"));
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ OpenSession delay:");
        System.out.println(String.format("@  # Min: %.2fs", openSessionTimeMin / 1_000.0));
        System.out.println(String.format("@  # Max: %.2fs", openSessionTimeMax / 1_000.0));
        System.out.println(String.format("@  # Avg: %.2fs", openSessionTimeAvg / 1_000.0 / i));
        System.out.println("@--------------------------------------------------------------------------------");
        System.out.println("@ Iteration delay:");
        System.out.println(String.format("@  # Min: %.2fs", iterationTimeMin / 1_000.0));
        System.out.println(String.format("@  # Max: %.2fs", iterationTimeMax / 1_000.0));
        System.out.println(String.format("@  # Avg: %.2fs", iterationTimeAvg / 1_000.0 / i));
        System.out.println("@--------------------------------------------------------------------------------");
    }

    /**
     * Wraps the checked InterruptedException so that it can be used inside the frame-wait loop.
     */
    private static void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects PC_NO_EMU, AUTO and PANTHER with UnsupportedOperationException. With EMULATION set,
     * the platform is swapped for its emulated equivalent.
     */
    private static EnumPlatform getPlatform(String platformName, boolean emulation)
    {
        EnumPlatform platform = EnumPlatform.parseString(platformName);

        switch (platform)
        {
            case PC_NO_EMU:
            case AUTO:
            case PANTHER:
                throw new UnsupportedOperationException();
        }

        return emulation ? platform.getEquivalentPlatformEmu() : platform;
    }

    private static EnumMuxUS getMuxUs(String muxName)
    {
        EnumMuxUS mux = EnumMuxUS.parseString(muxName);

        // MUX_AUTO is rejected, so an explicit multiplexer must be chosen.
        if (mux == EnumMuxUS.MUX_AUTO)
            throw new UnsupportedOperationException();

        return mux;
    }

    /**
     * Matching ignores case. A missing property makes toLowerCase throw NullPointerException, and
     * an unknown name throws UnsupportedOperationException.
     */
    private static EnumFirmwareCategory getFirmwareCategory(String firmwareCategoryName)
    {
        switch (firmwareCategoryName.toLowerCase())
        {
            case "standard":
                return EnumFirmwareCategory.STANDARD;
            case "tfm":
                return EnumFirmwareCategory.TFM;
            case "tfm_hr":
                return EnumFirmwareCategory.TFM_HR;
            case "atfm":
                return EnumFirmwareCategory.ATFM;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * The default pool looks classes up on the system class path; CtClass objects are cached per
     * class name until they are committed.
     */
    private static final ClassPool CLASS_POOL = ClassPool.getDefault();
    private static final Map<String, CtClass> decorateClasses = new HashMap<>();
    private static void decorateClass(String className, String methodName, String[] params, String insertBefore)
    {
        try
        {
            CtClass[] ctParams = null;

            if (params != null)
            {
                ctParams = new CtClass[params.length];

                // Parameter types are looked up by name, so primitives are given as "boolean" or
                // "int" and reference types by fully qualified name.
                for (int i = 0; i < params.length; ++i)
                    ctParams[i] = CLASS_POOL.get(params[i]);
            }

            // Reusing the cached CtClass lets several methods of one class be decorated before a
            // single commit.
            CtClass classToChange = decorateClasses.get(className);

            if (classToChange == null)
            {
                classToChange = CLASS_POOL.get(className);
                decorateClasses.put(className, classToChange);
            }

            CtMethod m = classToChange.getDeclaredMethod(methodName, ctParams);

            // insertBefore compiles the given source into the start of the method body. The names
            // sessionOpened, lastErrCodeName and nRetry must therefore match the parameter names
            // in the target's debug info, or compilation fails with a RuntimeException.
            m.insertBefore(insertBefore);
        }
        catch (Throwable t)
        {
            // Any javassist failure, such as a missing class or method, stops the test before the
            // HAL is used.
            throw new RuntimeException(t);
        }
    }

    private static void commitAllClassDecoration()
    {
        try
        {
            for (CtClass ctc : decorateClasses.values())
            {
                // detach removes the class from the pool, then toClass loads the modified version.
                ctc.detach();
                ctc.toClass();
            }

            // Clearing the cache means a later commit will not try to load these classes a second
            // time.
            decorateClasses.clear();
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
}
