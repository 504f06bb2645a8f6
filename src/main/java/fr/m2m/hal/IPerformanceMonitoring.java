package fr.m2m.hal;

public interface IPerformanceMonitoring
{
	/** Weaves timing into the method before its class is loaded; null params find it by name alone. */
	void decorateClass(String className, String methodName, String[] params);

	/** Defines the woven classes and starts counting. */
	void start();

	/**
	 * Stops counting; totals are kept and grow again after the next start.
	 */
	void stop();

	/** Logs each decorated method's call count, total and mean time. */
	void printStat();
}
