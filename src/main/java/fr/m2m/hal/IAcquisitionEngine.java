package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;

import java.io.File;
import java.io.IOException;

public interface IAcquisitionEngine
{
	/** Needs a configure. */
	void start(EAcquisitionMode mode);

	/**
	 * Does nothing when not started.
	 */
	void stop();

	boolean hasDataReady();

	/** The next frame, locked until unlockVisualizationData; null when no frame is ready. */
	IFrame lockVisualizationData();

	/**
	 * Drops the lock; id and export calls need a new lock afterwards.
	 */
	void unlockVisualizationData();

	int getVisualizationLockedFrameId();

	IFrameInfo getVisualizationLockedFrameInfo();

	IFrameExtractor getVisualizationLockedFrameExtractor();

	/** Writes the locked frame's bytes and a text file of its id and of each block's address and size. */
	void exportVisualizationDataWithInfo(File dir) throws IOException;
}
