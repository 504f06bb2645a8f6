/*
 * Passes the HAL's calls to one DpcDevice, created along with this object. It turns the driver's
 * strings into enums and turns enums into names or ordinals for the driver. Opening a session is
 * retried up to three times, reporting each try to dispatchSessionErrorCode.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import dpc.DpcDevice;
import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.EPowerSaveMode;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;

import java.nio.ByteBuffer;

/**
 * The HAL's only door to the board, through the DPC driver.
 */
public class DataProviderAPI
{
	/** AUTO when the board reports no platform. */
	public EnumPlatform getPlatform()
	{
		// Any unrecognized string maps to AUTO.
		return EnumPlatform.parseString(device.getPlatform());
	}

	public EnumMuxUS getMuxUS()
	{
		return EnumMuxUS.parseString(device.getMuxUS());
	}

	public IPlatformProperties.Revision getRevision()
	{
		// valueOf throws IllegalArgumentException for any name other than A, B or C.
		return IPlatformProperties.Revision.valueOf(device.getRevision());
	}

	public void openSession(EnumFirmwareCategory firmwareCategory)
	{
		String lastErrCodeName = null;
		// Each try's outcome is reported; a success returns at once, and after the third failure
		// the last code is thrown.
		for(int nRetry=0;nRetry<SESSION_TRY_COUNT;nRetry++)
		{
			lastErrCodeName = device.openSession(firmwareCategory.name());
			// Only this exact code counts as success.
			boolean sessionOpened = lastErrCodeName.equals("DPC_Session_NoError");
			dispatchSessionErrorCode(sessionOpened, lastErrCodeName, nRetry);
			if(sessionOpened) return;
		}
		throw new HALException("Fail to open a session: " + lastErrCodeName);
	}

	/** Called after every try to open a session. */
	public void dispatchSessionErrorCode(boolean sessionOpened, String lastErrCodeName, int nRetry)
	{
		if(!sessionOpened)
		{
			// Tries are numbered from 0.
			LogSettings.printLn("[WARN] Open session try #" + nRetry + " failed: " + lastErrCodeName);
		}
	}

	public void closeSession()
	{
		device.closeSession();
	}

	public void setPowerSave(EPowerSaveMode powerSaveMode)
	{
		// The ordinal is sent: None 0, Level_1 1.
		device.setPowerSave(powerSaveMode.ordinal());
	}

	public void configure(int[] words)
	{
		device.configure(words);
	}

	public void start()
	{
		device.start();
	}

	public void stop()
	{
		device.stop();
	}

	public boolean hasFrame()
	{
		return device.hasFrame();
	}

	public void readFrame(ByteBuffer frame)
	{
		// The driver fills the buffer given; AcquisitionEngine sizes it from the frame layout.
		device.readFrame(frame);
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final int SESSION_TRY_COUNT = 3;

	private final DpcDevice device = new DpcDevice();
}
