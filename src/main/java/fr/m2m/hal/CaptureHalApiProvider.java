/*
 * Holds one HAL, built when the class initializes; each getHAL call returns that same instance.
 */
package fr.m2m.hal;

public class CaptureHalApiProvider
{
	public static IHAL getHAL()
	{
		return hal;
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final IHAL hal = new HAL();
}
