/*
 * Initializes the HAL against an emulated platform, registers TestPerfSample.algo1 for performance
 * monitoring, then times 10000 calls to it between start and stop and prints the collected
 * statistics.
 */
package fr.m2m.tests;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPerformanceMonitoring;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;

import java.io.File;

public class TestPerformanceMonitor {

	private static IPerformanceMonitoring pm;

	public static void main(String[] args) throws ClassNotFoundException, NoSuchMethodException, SecurityException {
		IHAL hal = CaptureHalApiProvider.getHAL();
		File halRootFile = new File(System.getenv("GEK_APP_HOME"), "HAL");
		hal.initialize(halRootFile, halRootFile, halRootFile, EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_64x128);
		pm = hal.getPerformanceMonitoring();

		// declare some function for performance monitoring
		pm.decorateClass("fr.m2m.tests.TestPerfSample", "algo1", null);

		// start test
		pm.start();
		// Only work between start and stop is measured.
		testperf();
		pm.stop();
		// print report
		pm.printStat();

	}

	/**
	 * Runs the monitored algorithm repeatedly.
	 */
	private static void testperf() {
		for (int i = 0; i < 10000; i++) {
			TestPerfSample.algo1();
		}
	}

	/**
	 * This is false when the property is absent or holds any value other than exactly "true".
	 */
	private final static boolean performanceMonitoringEnabled = "true".equals(System
			.getProperty("PerformanceMonitoringEnabled"));
}
