/*
 * A calibration table with its bounds, as CalibrationManager hands out and takes back.
 */
package fr.m2m.hal.calibration;

public interface ICalibrationData
{
	double[] getData();

	void setData(double[] data);

	double getMinCalibrated();

	double getMaxCalibrated();
}
