/*
 * Keeps calibration tables in a map keyed like UT_GAIN_0. Each table is filled on first use from
 * its file in storeDir, or otherwise from a 9-point default. setCalibrationTable checks a new
 * table against the expected length and bounds, replaces the entry in the map, and writes the file
 * when asked. reloadCalibration drops the map entry so the next read fetches again. date.txt alone
 * marks the system as calibrated.
 */
package fr.m2m.hal.calibration;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.platform.EnumMuxUS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calibration tables of a platform: UT_GAIN has one table, PA_GAIN one per 16 parallel channels
 * of the mux. Tables and the calibration date are stored as small text files in one folder.
 */
public class CalibrationManager implements ICalibrationManager
{
	public CalibrationManager(File storeDir, EnumMuxUS muxUs)
	{
		this.storeDir = storeDir;
		this.muxUs = muxUs;
	}

	@Override
	public boolean isCalibrated()
	{
		// Only the date file counts; stored tables don't.
		return getDateFile().exists();
	}

	@Override
	public Instant getCalibrationDate()
	{
		// Parses the text setCalibrationDate wrote with Instant.toString.
		return isCalibrated() ? Instant.parse(read(getDateFile())) : null;
	}

	@Override
	public void setCalibrationDate()
	{
		write(getDateFile(), Instant.now().toString());
	}

	@Override
	public void resetCalibrationDate()
	{
		// A missing file is no error; delete just returns false.
		getDateFile().delete();
	}

	@Override
	public boolean canBeCalibrated(Type type)
	{
		return getCalibrationTableCount(type) > 0;
	}

	@Override
	public int getCalibrationTableCount(Type type)
	{
		// UT_GAIN has one table, and PA_GAIN has one per 16 channels: MUX_64x128 gives 64 / 16 =
		// 4, and MUX_AUTO gives 0, so canBeCalibrated is false.
		return type == Type.UT_GAIN ? 1 : muxUs.getParallelChannelCount() / CHANNELS_PER_PA_TABLE;
	}

	@Override
	public boolean hasCalibration(Type type, int tableIdx)
	{
		return getTableFile(type, tableIdx).exists();
	}

	@Override
	public ICalibrationData getCalibrationTable(Type type, int tableIdx)
	{
		// The table is cloned so caller edits don't reach the table in use; the bounds are the
		// constant 0 and 80.
		return new CalibrationData(getTable(type, tableIdx).clone(), MIN_CALIBRATED, MAX_CALIBRATED);
	}

	@Override
	public boolean setCalibrationTable(Type type, int tableIdx, ICalibrationData data, boolean store, double tolerance)
	{
		double[] values = data.getData();
		// Loading the current table gives the expected length: 9 for the default, or the stored
		// file's length.
		if(values.length != getTable(type, tableIdx).length)
		{
			return false;
		}
		for(double value : values)
		{
			// With a tolerance of 0.5, 80.4 passes and 80.6 fails.
			if(value < MIN_CALIBRATED - tolerance || value > MAX_CALIBRATED + tolerance)
			{
				return false;
			}
		}
		// Cloned so later changes to the caller's array don't alter the table in use.
		tables.put(type + "_" + tableIdx, values.clone());
		if(store)
		{
			// Space-separated, the format getTable splits back.
			write(getTableFile(type, tableIdx), Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(" ")));
		}
		return true;
	}

	@Override
	public boolean reloadCalibration(Type type, int tableIdx)
	{
		// The next getTable reads the file or the default, so unstored changes are lost.
		tables.remove(type + "_" + tableIdx);
		return true;
	}

	@Override
	public boolean resetCalibration(Type type, int tableIdx)
	{
		// The file goes first, so the reload falls back to the default.
		getTableFile(type, tableIdx).delete();
		return reloadCalibration(type, tableIdx);
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final double MIN_CALIBRATED = 0;
	private static final double MAX_CALIBRATED = 80;
	/**
	 * Default values are 0, 10, ..., 80.
	 */
	private static final int DEFAULT_TABLE_SIZE = 9;
	private static final int CHANNELS_PER_PA_TABLE = 16;

	private final File storeDir;
	private final EnumMuxUS muxUs;
	// Tables in use, read from their file, or the default, at first use.
	private final Map<String, double[]> tables = new HashMap<>();

	private double[] getTable(Type type, int tableIdx)
	{
		// trim strips a trailing newline before splitting on single spaces.
		return tables.computeIfAbsent(type + "_" + tableIdx, key -> hasCalibration(type, tableIdx)
			? Arrays.stream(read(getTableFile(type, tableIdx)).trim().split(" ")).mapToDouble(Double::parseDouble).toArray()
			: getDefaultTable());
	}

	private static double[] getDefaultTable()
	{
		double[] table = new double[DEFAULT_TABLE_SIZE];
		for(int i=0;i<table.length;i++)
		{
			// Evenly spaced: i = 3 gives 0 + 3 * 80 / 8 = 30.
			table[i] = MIN_CALIBRATED + i * (MAX_CALIBRATED - MIN_CALIBRATED) / (table.length - 1);
		}
		return table;
	}

	private File getTableFile(Type type, int tableIdx)
	{
		return new File(storeDir, type + "_" + tableIdx + ".txt");
	}

	private File getDateFile()
	{
		return new File(storeDir, "date.txt");
	}

	private static String read(File file)
	{
		try
		{
			return Files.readString(file.toPath());
		}
		catch(IOException e)
		{
			// I/O errors become unchecked HALException.
			throw new HALException(e);
		}
	}

	private void write(File file, String text)
	{
		try
		{
			// Creates the folder on first write.
			storeDir.mkdirs();
			Files.writeString(file.toPath(), text);
		}
		catch(IOException e)
		{
			throw new HALException(e);
		}
	}
}
