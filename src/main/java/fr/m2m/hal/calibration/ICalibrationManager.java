package fr.m2m.hal.calibration;

import java.time.Instant;

public interface ICalibrationManager
{
	enum Type { UT_GAIN, PA_GAIN }

	/**
	 * True once a date is stored, whatever the tables hold.
	 */
	boolean isCalibrated();

	/** Null when the system is not calibrated. */
	Instant getCalibrationDate();

	void setCalibrationDate();

	void resetCalibrationDate();

	/**
	 * True when the type has at least one table on this mux.
	 */
	boolean canBeCalibrated(Type type);

	int getCalibrationTableCount(Type type);

	/** Whether the table is stored. */
	boolean hasCalibration(Type type, int tableIdx);

	/** A copy of the table. */
	ICalibrationData getCalibrationTable(Type type, int tableIdx);

	/**
	 * False when the length differs or a value lies outside [min - tolerance, max + tolerance];
	 * else applies the table, and writes it when store is true.
	 */
	boolean setCalibrationTable(Type type, int tableIdx, ICalibrationData data, boolean store, double tolerance);

	/** Drops what was not stored. */
	boolean reloadCalibration(Type type, int tableIdx);

	/** Restores the default table and keeps it. */
	boolean resetCalibration(Type type, int tableIdx);
}
