/*
 * Exports the settings produced by the autotest firmware with every test enabled. It initializes
 * the HAL on the emulated platform with a fixed mux, then selects the autotest firmware, opens it,
 * configures it and exports the result to the folder named by the SETTINGS_ROOTDIR_DST system
 * property. A single chrono is restarted around each stage, and each duration is logged. The
 * firmware is closed and then unselected at the end, in the reverse order of opening.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;

import java.io.File;
import java.io.IOException;

public class CreateFwAutoTestSettings
{
	public static void main(String [] args) throws IOException
	{
		IHAL hal = CaptureHalApiProvider.getHAL();


		// -------------------------------------
		// Default settings
		// -------------------------------------
		File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));
		EnumPlatform      enumPlatform      = EnumPlatform.IGUANA_EMU;
		EnumMuxUS         enumMuxUs         = EnumMuxUS.MUX_64x128;
		EnumFirmwareCategory enumFirmwareCategory = EnumFirmwareCategory.AUTOTEST;
		File             halRootFile          = new File(gekAppHomeFile, "HAL");
		// This value comes from a system property (-D), not an environment variable; if the
		// property is unset, new File(null) throws NullPointerException.
		File             settingsRootDirDstFile = new File(System.getProperty("SETTINGS_ROOTDIR_DST"));

		// The same HAL folder serves as all three root directories.
		hal.initialize(halRootFile, halRootFile, halRootFile, enumPlatform, enumMuxUs);

		LogSettings.Chrono chrono = new LogSettings.Chrono();

		chrono.start();
		hal.selectFirmware(enumFirmwareCategory);
		chrono.stop();
		LogSettings.printLn("SelectFirmware" + chrono.getDeltaMsStr(""));

		chrono.start();
		hal.openFirmware();
		chrono.stop();
		LogSettings.printLn("OpenFirmware" + chrono.getDeltaMsStr(""));

		FullSettingsDataAutotest data = new FullSettingsDataAutotest();
		data.enableAllTest();

		chrono.start();
		hal.configure(data);
		chrono.stop();
		LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));

		chrono.start();
		hal.exportCurrentSettings(settingsRootDirDstFile.getAbsolutePath());
		chrono.stop();
		LogSettings.printLn("Export settings" + chrono.getDeltaMsStr(""));

		hal.closeFirmware();
		hal.unselectFirmware();
	}
}
