package fr.m2m.hal.access;

import java.nio.ByteBuffer;

/** Decodes the blocks of a frame from the views it is given. */
public interface IFrameExtractor
{
	interface ITrigger
	{
		int getTime();
	}

	interface IImageData
	{
		/** Shots. */
		int getColumnCount();

		/** Samples. */
		int getRowCount();

		int getValue(int column, int row);
	}

	interface IPeakData
	{
		int getValue();

		int getSampleIndex();
	}

	/**
	 * The view must start at the trigger block's address.
	 */
	ITrigger extractTrigger(ByteBuffer view);

	IImageData extractImageData(ByteBuffer view, int salvoId, int dataId);

	/**
	 * The view must start at this shot's peak address.
	 */
	IPeakData extractPeakData(ByteBuffer view, int salvoId, int dataId, int shotId);
}
