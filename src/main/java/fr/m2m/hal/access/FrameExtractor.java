/*
 * Decodes blocks from byte views the caller has cut at FrameInfo's addresses, such as
 * IFrame.getBufferView slices. Each offset is relative to the view's start. The trigger and peak
 * values are read when they are extracted, while image values are read from the view on each
 * getValue call.
 */
package fr.m2m.hal.access;

import java.nio.ByteBuffer;

/**
 * Decodes the trigger, image and peak blocks laid out by a FrameInfo.
 */
public class FrameExtractor implements IFrameExtractor
{
	public FrameExtractor(FrameInfo frameInfo)
	{
		this.frameInfo = frameInfo;
	}

	@Override
	public ITrigger extractTrigger(ByteBuffer view)
	{
		// The trigger time is the int at byte 32 of the header view.
		int time = view.getInt(TIME_OFFSET);
		return () -> time;
	}

	@Override
	public IImageData extractImageData(ByteBuffer view, int salvoId, int dataId)
	{
		// Columns are shots and rows are samples, both taken from the settings words.
		int columnCount = frameInfo.getShotCount(salvoId);
		int rowCount = frameInfo.getSampleCount(salvoId, dataId);
		return new IImageData()
		{
			@Override
			public int getColumnCount()
			{
				return columnCount;
			}

			@Override
			public int getRowCount()
			{
				return rowCount;
			}

			@Override
			public int getValue(int column, int row)
			{
				// Values are stored column by column as 16-bit signed values. With 100 rows,
				// column 1 row 3 sits at 2 * (100 + 3) = 206.
				return view.getShort(2 * (column * rowCount + row));
			}
		};
	}

	@Override
	public IPeakData extractPeakData(ByteBuffer view, int salvoId, int dataId, int shotId)
	{
		// One shot's 8-byte peak view: the value at 0 and the sample index at 4.
		int value = view.getInt(0);
		int sampleIndex = view.getInt(4);
		return new IPeakData()
		{
			@Override
			public int getValue()
			{
				return value;
			}

			@Override
			public int getSampleIndex()
			{
				return sampleIndex;
			}
		};
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final int TIME_OFFSET = 32;

	private final FrameInfo frameInfo;
}
