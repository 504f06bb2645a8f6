package dpc;

import java.nio.ByteBuffer;

/**
 * Stand-in for the acquisition board behind the DPC driver, which this machine lacks. Its
 * identity comes from the system properties DEVICE_PLATFORM (unset: no board found),
 * DEVICE_MUX_US (unset: none) and DEVICE_REVISION (A, B or C, default A). It opens sessions,
 * refuses them while in power save, takes the settings words and, once started, has a frame of
 * synthetic echoes ready every 20 ms.
 */
public class DpcDevice
{
	public String getPlatform()
	{
		return System.getProperty("DEVICE_PLATFORM");
	}

	public String getMuxUS()
	{
		return System.getProperty("DEVICE_MUX_US");
	}

	public String getRevision()
	{
		return System.getProperty("DEVICE_REVISION", "A");
	}

	public String openSession(String firmwareName)
	{
		return powerSaveLevel == 0 ? "DPC_Session_NoError" : "DPC_Session_PlatformError";
	}

	public void closeSession()
	{
		stop();
	}

	public void setPowerSave(int level)
	{
		powerSaveLevel = level;
	}

	public void configure(int[] words)
	{
		this.words = words.clone();
	}

	public void start()
	{
		frameId = 0;
		startTime = lastFrameTime = System.currentTimeMillis();
		started = true;
	}

	public void stop()
	{
		started = false;
	}

	public boolean hasFrame()
	{
		return started && System.currentTimeMillis() - lastFrameTime >= FRAME_PERIOD_MS;
	}

	/**
	 * Writes the next frame: the 64-byte header, then salvo by salvo and data by data the image
	 * block (shots x samples int16) and one peak block per shot (amplitude, sample index).
	 */
	public void readFrame(ByteBuffer frame)
	{
		lastFrameTime = System.currentTimeMillis();
		frame.putInt(0, 0xffceacea).putInt(16, frameId).putInt(32, (int)(lastFrameTime - startTime));

		// Registers: firmware, mux, salvo count, then per salvo shot count, data count and per
		// data sample count, flags (1 image, 2 peak).
		int address = 64;
		int word = 3;
		for(int salvo=0;salvo<words[2];salvo++)
		{
			int shotCount = words[word++];
			int dataCount = words[word++];
			for(int data=0;data<dataCount;data++)
			{
				int sampleCount = words[word++];
				int flags = words[word++];
				short[][] aScans = new short[shotCount][sampleCount];
				for(int shot=0;shot<shotCount;shot++)
				{
					int echoPosition = (frameId + 7 * shot) % sampleCount;
					for(int sample=0;sample<sampleCount;sample++)
					{
						int distance = sample - echoPosition;
						aScans[shot][sample] = (short)(1000 * Math.exp(-distance * distance / 8.0));
					}
				}
				if((flags & 1) != 0)
				{
					for(short[] aScan : aScans)
					{
						for(short value : aScan)
						{
							frame.putShort(address, value);
							address += 2;
						}
					}
				}
				if((flags & 2) != 0)
				{
					for(short[] aScan : aScans)
					{
						int peakIndex = 0;
						for(int sample=1;sample<sampleCount;sample++)
						{
							if(aScan[sample] > aScan[peakIndex]) peakIndex = sample;
						}
						frame.putInt(address, aScan[peakIndex]).putInt(address + 4, peakIndex);
						address += 8;
					}
				}
			}
		}
		frameId++;
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final int FRAME_PERIOD_MS = 20;

	private int powerSaveLevel;
	private int[] words;
	private boolean started;
	private int frameId;
	private long startTime;
	private long lastFrameTime;
}
