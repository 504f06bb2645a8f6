package fr.m2m.hal.access;

import java.util.Set;

/** Where each block stands in a frame; addresses are frame-relative, the frame id does not move them. */
public interface IFrameInfo
{
	int getTriggerAddress(int frameId);

	int getTriggerSize(int frameId);

	Set<Integer> getSalvoIds();

	Set<Integer> getDataIds(int salvoId);

	/**
	 * Every data of the salvo has this many peak blocks.
	 */
	int getShotCount(int salvoId);

	/**
	 * A disabled block keeps an address but has size 0.
	 */
	boolean hasImageData(int salvoId, int dataId);

	boolean hasPeakData(int salvoId, int dataId);

	int getImageDataAddress(int frameId, int salvoId, int dataId);

	int getImageDataSize(int frameId, int salvoId, int dataId);

	int getPeakDataAddress(int frameId, int salvoId, int dataId, int shotId);

	int getPeakDataSize(int frameId, int salvoId, int dataId, int shotId);
}
