package fr.cea.impact.core;

/**
 * Stand-in for the outside logging core: its log switches, a line printer on System.err and a
 * chronometer.
 */
public class LogSettings
{
	public static boolean LOG_ACQUISITION_INFO = true, LOG_FIR_FREQUENCY = true;

	public static void printLn(String s)
	{
		// System.err is looked up at each call, so a stream swapped in later gets the lines.
		System.err.println(s);
	}

	public static class Chrono
	{
		public void start()
		{
			startNs = System.nanoTime();
		}

		public void stop()
		{
			stopNs = System.nanoTime();
		}

		public double getDeltaMs()
		{
			return (stopNs - startNs) / 1_000_000.0;
		}

		public String getDeltaMsStr(String s)
		{
			return s + ": " + String.format("%.2f ms", getDeltaMs());
		}

		// =========================================================================================
		// =================================== [PRIVATE AREA] ======================================
		// =========================================================================================
		private long startNs;
		private long stopNs;
	}
}
