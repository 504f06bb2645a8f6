/*
 * Turns the DataProviderAPI's frame stream into locked frames. configure stores the frame layout
 * and builds a FrameExtractor over it, and start refuses to run until a layout is set.
 * lockVisualizationData reads one frame into a new buffer sized by the layout and keeps it in
 * lockedFrame until unlockVisualizationData clears it. getVisualizationLockedFrameId and
 * exportVisualizationDataWithInfo read that field, so they are only valid between a lock and the
 * matching unlock.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.access.FrameExtractor;
import fr.m2m.hal.access.FrameInfo;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Reads the board's frames through the DataProviderAPI, one locked frame at a time.
 */
public class AcquisitionEngine implements IAcquisitionEngine
{
	public AcquisitionEngine(DataProviderAPI dataProvider)
	{
		this.dataProvider = dataProvider;
	}

	/** The layout of the configured settings; null when none is. */
	public void configure(FrameInfo frameInfo)
	{
		this.frameInfo = frameInfo;
		// A null layout clears both fields, so start throws again until a new configure;
		// HAL.closeFirmware relies on this.
		frameExtractor = frameInfo == null ? null : new FrameExtractor(frameInfo);
	}

	@Override
	public void start(EAcquisitionMode mode)
	{
		if(frameInfo == null)
		{
			throw new HALException("No settings are configured");
		}
		// started is set only after the provider's start returns, so a failed start leaves stop
		// with nothing to stop.
		dataProvider.start();
		started = true;
	}

	@Override
	public void stop()
	{
		// Calling stop twice is harmless; HAL.closeFirmware calls it whether or not start ever
		// ran.
		if(started)
		{
			dataProvider.stop();
			started = false;
		}
	}

	@Override
	public boolean hasDataReady()
	{
		return dataProvider.hasFrame();
	}

	@Override
	public IFrame lockVisualizationData()
	{
		if(!hasDataReady())
		{
			return null;
		}
		// Each lock gets a new heap buffer of getFrameSize bytes. For example, one salvo with one
		// data of 4 shots by 100 samples and both blocks on gives 64 + 800 + 32 = 896 bytes. The
		// heap buffer is what lets export call array().
		lockedFrame = ByteBuffer.allocate(frameInfo.getFrameSize());
		dataProvider.readFrame(lockedFrame);
		if(LogSettings.LOG_ACQUISITION_INFO)
		{
			LogSettings.printLn("[INFO] Lock frame #" + getVisualizationLockedFrameId() + " (" + lockedFrame.capacity() + " bytes)");
		}
		// The buffer goes into a local so the returned IFrame keeps slicing this frame even after
		// unlock nulls the field or a later lock replaces it.
		ByteBuffer frame = lockedFrame;
		return (address, size) -> frame.slice(address, size);
	}

	@Override
	public void unlockVisualizationData()
	{
		lockedFrame = null;
	}

	@Override
	public int getVisualizationLockedFrameId()
	{
		// The frame id is the int at byte 16 of the header, read in the buffer's default
		// big-endian order.
		return lockedFrame.getInt(FRAME_ID_OFFSET);
	}

	@Override
	public IFrameInfo getVisualizationLockedFrameInfo()
	{
		return frameInfo;
	}

	@Override
	public IFrameExtractor getVisualizationLockedFrameExtractor()
	{
		return frameExtractor;
	}

	@Override
	public void exportVisualizationDataWithInfo(File dir) throws IOException
	{
		// A directory that already exists is fine; if it can't be made, the write below throws
		// IOException.
		dir.mkdirs();
		Files.write(new File(dir, "frame.bin").toPath(), lockedFrame.array());

		int frameId = getVisualizationLockedFrameId();
		StringBuilder info = new StringBuilder("frameId = " + frameId + System.lineSeparator());
		// FrameInfo puts the trigger at address 0 with the 64-byte header size for every frame id.
		info.append("trigger address = " + frameInfo.getTriggerAddress(frameId) + " size = " + frameInfo.getTriggerSize(frameId) + System.lineSeparator());
		for(int salvoId : frameInfo.getSalvoIds())
		{
			for(int dataId : frameInfo.getDataIds(salvoId))
			{
				String block = "salvo " + salvoId + " data " + dataId;
				info.append(block + " image address = " + frameInfo.getImageDataAddress(frameId, salvoId, dataId) + " size = " + frameInfo.getImageDataSize(frameId, salvoId, dataId) + System.lineSeparator());
				// One line is written per shot even when peaks are off; the size then reads 0.
				for(int shotId=0;shotId<frameInfo.getShotCount(salvoId);shotId++)
				{
					info.append(block + " shot " + shotId + " peak address = " + frameInfo.getPeakDataAddress(frameId, salvoId, dataId, shotId) + " size = " + frameInfo.getPeakDataSize(frameId, salvoId, dataId, shotId) + System.lineSeparator());
				}
			}
		}
		Files.writeString(new File(dir, "frame_info.txt").toPath(), info);
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final int FRAME_ID_OFFSET = 16;

	private final DataProviderAPI dataProvider;
	private FrameInfo frameInfo;
	private FrameExtractor frameExtractor;
	private boolean started;
	private ByteBuffer lockedFrame;
}
