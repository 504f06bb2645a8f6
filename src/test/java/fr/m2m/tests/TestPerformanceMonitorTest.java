/*
 * Checks that TestPerformanceMonitor prints 10000 calls of algo1, and that calling algo1 again
 * outside that run leaves the HAL's performance monitor still reporting 10000 calls.
 */
package fr.m2m.tests;

import fr.m2m.hal.CaptureHalApiProvider;

import org.junit.Test;

import static org.junit.Assert.*;

public class TestPerformanceMonitorTest
{
    @Test
    public void countsTheCallsBetweenStartAndStop() throws Throwable
    {
        String stats = StdErr.capture(() -> TestPerformanceMonitor.main(new String[0]));
        assertTrue(stats, stats.contains("fr.m2m.tests.TestPerfSample.algo1: 10000 calls"));

        TestPerfSample.algo1();
        stats = StdErr.capture(() -> CaptureHalApiProvider.getHAL().getPerformanceMonitoring().printStat());
        assertTrue(stats, stats.contains("fr.m2m.tests.TestPerfSample.algo1: 10000 calls"));
    }
}
