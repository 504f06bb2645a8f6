package fr.m2m.hal;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;

/**
 * Order of use: initialize, selectFirmware, openFirmware, configure, then acquisition.
 * closeFirmware drops the configuration.
 */
public interface IHAL
{
	/** Terminates what is running first; AUTO and MUX_AUTO are replaced by what the board reports. */
	void initialize(File installDir, File dataDir, File calibrationDir, EnumPlatform platform, EnumMuxUS muxUs);

	EnumPlatform getPlatform();

	IPlatformProperties getPlatformProperties();

	/**
	 * Only records the category; openFirmware opens it.
	 */
	void selectFirmware(EnumFirmwareCategory firmwareCategory);

	/**
	 * Opens the selected category; throws once every try has failed.
	 */
	void openFirmware();

	void closeFirmware();

	/**
	 * Closes the firmware first when it is opened.
	 */
	void unselectFirmware();

	boolean isFirmwareSelected();

	boolean isFirmwareOpened();

	void setPowerSaveMode(EPowerSaveMode powerSaveMode);

	IFullSettingsData loadSettings(File xml);

	/** Needs an opened firmware and data of the selected category. */
	void configure(IFullSettingsData data);

	/** Writes HAL_fullSettingsData.xml, HAL_settings.bin and HAL_settings.txt into dir. */
	void exportCurrentSettings(String dir) throws IOException;

	IAcquisitionEngine getAcquisitionEngine();

	ICalibrationManager getCalibrationManager();

	IPerformanceMonitoring getPerformanceMonitoring();

	/** Releases everything still open, so that initialize can follow. */
	void terminate();
}
