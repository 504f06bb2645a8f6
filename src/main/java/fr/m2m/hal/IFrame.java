package fr.m2m.hal;

import java.nio.ByteBuffer;

/**
 * A view of one locked frame, read by frame-relative address and size.
 */
public interface IFrame
{
	/** A big-endian slice of the frame. */
	ByteBuffer getBufferView(int address, int size);
}
