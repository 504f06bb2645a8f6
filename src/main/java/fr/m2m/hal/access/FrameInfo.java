/*
 * Computes the frame layout from the settings word map. The constructor walks salvos and data in
 * ascending id order, recording where each image block and each peak block starts while adding
 * their sizes to frameSize. Counts and flags are read from the map by key names such as
 * salvo[0].shotCount, and each key used must be present, since the Integer is unboxed. The frame
 * id argument never changes a result.
 */
package fr.m2m.hal.access;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Frame layout computed from the named settings words: the 64-byte header, then salvo by salvo,
 * data by data, the image block (shots x samples int16) and one 8-byte peak block per shot.
 */
public class FrameInfo implements IFrameInfo
{
	public FrameInfo(Map<String, Integer> settingsWords)
	{
		this.settingsWords = settingsWords;
		// The ids come in ascending order from the TreeSet, which fixes the address order.
		for(int salvoId : getSalvoIds())
		{
			for(int dataId : getDataIds(salvoId))
			{
				// Worked example with 1 salvo, 1 data, 4 shots, 100 samples and flags 3: the image
				// starts at 64 and is 800 bytes, the peaks start at 864 and take 32 bytes, giving
				// frameSize 896.
				imageAddresses.put(salvoId + "." + dataId, frameSize);
				frameSize += getImageDataSize(0, salvoId, dataId);
				peakAddresses.put(salvoId + "." + dataId, frameSize);
				// The peak size is per shot, so the block is 8 bytes times the shot count, or 0
				// when flag bit 1 is clear.
				frameSize += getPeakDataSize(0, salvoId, dataId, 0) * getShotCount(salvoId);
			}
		}
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSampleCount(int salvoId, int dataId)
	{
		return settingsWords.get("salvo[" + salvoId + "].data[" + dataId + "].sampleCount");
	}

	@Override
	public int getTriggerAddress(int frameId)
	{
		return 0;
	}

	@Override
	public int getTriggerSize(int frameId)
	{
		return HEADER_SIZE;
	}

	@Override
	public Set<Integer> getSalvoIds()
	{
		return ids(settingsWords.get("salvoCount"));
	}

	@Override
	public Set<Integer> getDataIds(int salvoId)
	{
		return ids(settingsWords.get("salvo[" + salvoId + "].dataCount"));
	}

	@Override
	public int getShotCount(int salvoId)
	{
		return settingsWords.get("salvo[" + salvoId + "].shotCount");
	}

	@Override
	public boolean hasImageData(int salvoId, int dataId)
	{
		// Bit 0 enables image data and bit 1 enables peak data; flags 1 means image only.
		return (getFlags(salvoId, dataId) & 1) != 0;
	}

	@Override
	public boolean hasPeakData(int salvoId, int dataId)
	{
		return (getFlags(salvoId, dataId) & 2) != 0;
	}

	@Override
	public int getImageDataAddress(int frameId, int salvoId, int dataId)
	{
		// A salvo and data pair the constructor never visited has no entry, so unboxing fails.
		return imageAddresses.get(salvoId + "." + dataId);
	}

	@Override
	public int getImageDataSize(int frameId, int salvoId, int dataId)
	{
		// 2 bytes per sample: 4 shots by 100 samples give 800, and a cleared image flag gives 0.
		return hasImageData(salvoId, dataId) ? 2 * getShotCount(salvoId) * getSampleCount(salvoId, dataId) : 0;
	}

	@Override
	public int getPeakDataAddress(int frameId, int salvoId, int dataId, int shotId)
	{
		// The peak block start plus 8 per shot; in the example, shot 2 is at 864 + 16 = 880.
		return peakAddresses.get(salvoId + "." + dataId) + PEAK_SIZE * shotId;
	}

	@Override
	public int getPeakDataSize(int frameId, int salvoId, int dataId, int shotId)
	{
		return hasPeakData(salvoId, dataId) ? PEAK_SIZE : 0;
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final int HEADER_SIZE = 64;
	private static final int PEAK_SIZE = 8;

	private final Map<String, Integer> settingsWords;
	private final Map<String, Integer> imageAddresses = new HashMap<>();
	private final Map<String, Integer> peakAddresses = new HashMap<>();
	/**
	 * Starts at the header size, so the first block begins at byte 64.
	 */
	private int frameSize = HEADER_SIZE;

	private int getFlags(int salvoId, int dataId)
	{
		return settingsWords.get("salvo[" + salvoId + "].data[" + dataId + "].flags");
	}

	/**
	 * Returns 0 to count - 1 in ascending order; a count of 0 or less gives an empty set.
	 */
	private static Set<Integer> ids(int count)
	{
		Set<Integer> ids = new TreeSet<>();
		for(int id=0;id<count;id++)
		{
			ids.add(id);
		}
		return ids;
	}
}
