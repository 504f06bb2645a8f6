/*
 * Holds one calibration table with its lower and upper bounds in dB. The array is stored and
 * returned as given, without a copy; setData swaps it, while the bounds stay fixed.
 */
package fr.m2m.hal.calibration;

import java.util.Arrays;

public class CalibrationData implements ICalibrationData
{
	public CalibrationData(double[] data, double minCalibrated, double maxCalibrated)
	{
		this.data = data;
		this.minCalibrated = minCalibrated;
		this.maxCalibrated = maxCalibrated;
	}

	@Override
	public double[] getData()
	{
		return data;
	}

	@Override
	public void setData(double[] data)
	{
		this.data = data;
	}

	@Override
	public double getMinCalibrated()
	{
		return minCalibrated;
	}

	@Override
	public double getMaxCalibrated()
	{
		return maxCalibrated;
	}

	@Override
	public String toString()
	{
		// Example: "[0.0 dB .. 80.0 dB] [0.0, 10.0, ...]".
		return "[" + minCalibrated + " dB .. " + maxCalibrated + " dB] " + Arrays.toString(data);
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private double[] data;
	private final double minCalibrated;
	private final double maxCalibrated;
}
