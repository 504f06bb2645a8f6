/*
 * Mux layouts with their parallel channel count, plus MUX_AUTO, which has 0 channels and stands
 * for an unknown layout.
 */
package fr.m2m.hal.platform;

public enum EnumMuxUS
{
	/**
	 * The count of parallel channels; CalibrationManager divides it by 16 to get the PA_GAIN table
	 * count.
	 */
	MUX_16x64(16), MUX_32x128(32), MUX_64x64(64), MUX_64x128(64), MUX_128x128(128), MUX_AUTO(0);

	EnumMuxUS(int parallelChannelCount)
	{
		this.parallelChannelCount = parallelChannelCount;
	}

	public int getParallelChannelCount()
	{
		return parallelChannelCount;
	}

	/** The constant whose name matches ignoring case, with or without MUX_, MUX_AUTO for anything else. */
	public static EnumMuxUS parseString(String name)
	{
		for(EnumMuxUS mux : values())
		{
			// "64x128" matches MUX_64x128 through the prefix; null matches neither test, so it
			// falls through to MUX_AUTO.
			if(mux.name().equalsIgnoreCase(name) || mux.name().equalsIgnoreCase("MUX_" + name)) return mux;
		}
		return MUX_AUTO;
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private final int parallelChannelCount;
}
