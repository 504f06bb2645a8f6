/*
 * Drives the board through one DataProviderAPI created by initialize. initialize resolves the
 * platform and mux and builds the calibration manager and acquisition engine. selectFirmware and
 * then openFirmware open a driver session. configure turns the settings into an ordered word map,
 * sends it to the driver and gives the engine a FrameInfo built from the same map, and
 * exportCurrentSettings writes that map out. closeFirmware, unselectFirmware and terminate undo
 * these steps in reverse order.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.FrameInfo;
import fr.m2m.hal.calibration.CalibrationManager;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderAPI;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The HAL: platform, firmware session, settings, acquisition, calibration and performance
 * monitoring, all through one DataProviderAPI.
 */
public class HAL implements IHAL
{
	@Override
	public void initialize(File installDir, File dataDir, File calibrationDir, EnumPlatform platform, EnumMuxUS muxUs)
	{
		// On the first call firmwareOpened is false, so terminate never reaches the still-null
		// provider. On a later call it closes the open session through the old provider and engine
		// before they are replaced.
		terminate();
		dataProvider = new DataProviderAPI();
		// If the board reports no known platform, parseString yields AUTO again, hence the check
		// below.
		this.platform = platform == EnumPlatform.AUTO ? dataProvider.getPlatform() : platform;
		if(this.platform == EnumPlatform.AUTO)
		{
			throw new HALException("No platform detected");
		}
		// An unmatched board string leaves MUX_AUTO, whose 0 channels give the calibration manager
		// 0 PA_GAIN tables.
		this.muxUs = muxUs == EnumMuxUS.MUX_AUTO ? dataProvider.getMuxUS() : muxUs;
		IPlatformProperties.Revision revision = dataProvider.getRevision();
		// The revision is read once and captured, so later calls don't query the board.
		platformProperties = () -> revision;
		// Tables live under calibrationDir/Calibration/<platform name>, for example
		// Calibration/GEKKO.
		calibrationManager = new CalibrationManager(new File(calibrationDir, "Calibration/" + this.platform), this.muxUs);
		acquisitionEngine = new AcquisitionEngine(dataProvider);
	}

	@Override
	public EnumPlatform getPlatform()
	{
		return platform;
	}

	@Override
	public IPlatformProperties getPlatformProperties()
	{
		return platformProperties;
	}

	@Override
	public void selectFirmware(EnumFirmwareCategory firmwareCategory)
	{
		this.firmwareCategory = firmwareCategory;
	}

	@Override
	public void openFirmware()
	{
		// Needs selectFirmware first; the driver receives the category's name.
		dataProvider.openSession(firmwareCategory);
		firmwareOpened = true;
	}

	@Override
	public void closeFirmware()
	{
		// The engine is stopped and unconfigured before the session closes, and settingsWords is
		// cleared so exportCurrentSettings refuses until the next configure.
		acquisitionEngine.stop();
		acquisitionEngine.configure(null);
		settingsWords = null;
		dataProvider.closeSession();
		firmwareOpened = false;
	}

	@Override
	public void unselectFirmware()
	{
		// A firmware that is selected but not opened gets no closeSession call.
		if(firmwareOpened)
		{
			closeFirmware();
		}
		firmwareCategory = null;
	}

	@Override
	public boolean isFirmwareSelected()
	{
		return firmwareCategory != null;
	}

	@Override
	public boolean isFirmwareOpened()
	{
		return firmwareOpened;
	}

	@Override
	public void setPowerSaveMode(EPowerSaveMode powerSaveMode)
	{
		dataProvider.setPowerSave(powerSaveMode);
	}

	@Override
	public IFullSettingsData loadSettings(File xml)
	{
		try(XMLDecoder decoder = new XMLDecoder(new FileInputStream(xml)))
		{
			// The RuntimeException branch also catches the ClassCastException raised when the file
			// holds some other type.
			return (IFullSettingsData)decoder.readObject();
		}
		catch(IOException | RuntimeException e)
		{
			throw new HALException(e);
		}
	}

	@Override
	public void configure(IFullSettingsData data)
	{
		if(!firmwareOpened)
		{
			throw new HALException("No firmware is opened");
		}
		if(data.getFirmwareCategory() != firmwareCategory)
		{
			throw new HALException("Settings of " + data.getFirmwareCategory() + " firmware given to " + firmwareCategory + " firmware");
		}
		// Insertion order is the order of the words sent to the driver and written to
		// HAL_settings.bin and .txt. firmware and mux come first as ordinals (for example STANDARD
		// 0 and MUX_32x128 1), followed by whatever the data adds.
		Map<String, Integer> words = new LinkedHashMap<>();
		words.put("firmware", firmwareCategory.ordinal());
		words.put("mux", muxUs.ordinal());
		data.addSettingsWords(words);
		// The values are unboxed to an int array in that same order.
		dataProvider.configure(words.values().stream().mapToInt(Integer::intValue).toArray());
		// FrameInfo looks up keys such as salvoCount in this same map, so the data must have added
		// them.
		acquisitionEngine.configure(new FrameInfo(words));
		// Both fields are stored only after the driver and engine accept the words, so a throw
		// above keeps the previous settings.
		settingsData = data;
		settingsWords = words;
	}

	@Override
	public void exportCurrentSettings(String dir) throws IOException
	{
		if(settingsWords == null)
		{
			throw new HALException("No settings are configured");
		}
		File folder = new File(dir);
		folder.mkdirs();
		try(XMLEncoder encoder = new XMLEncoder(new FileOutputStream(new File(folder, "HAL_fullSettingsData.xml"))))
		{
			encoder.writeObject(settingsData);
		}

		// Word count, settings id (CRC32 of the words' bytes), then the words, in native order.
		ByteBuffer words = ByteBuffer.allocate(4 * settingsWords.size()).order(ByteOrder.nativeOrder());
		settingsWords.values().forEach(words::putInt);
		CRC32 settingsId = new CRC32();
		settingsId.update(words.array());
		ByteBuffer bin = ByteBuffer.allocate(8 + words.capacity()).order(ByteOrder.nativeOrder());
		// The CRC32 value fits in 32 bits, so the int cast keeps all of it.
		bin.putInt(settingsWords.size()).putInt((int)settingsId.getValue()).put(words.array());
		Files.write(new File(folder, "HAL_settings.bin").toPath(), bin.array());

		StringBuilder txt = new StringBuilder();
		// One "name = value" line per word, in the same order as the binary file.
		settingsWords.forEach((name, value) -> txt.append(name + " = " + value + System.lineSeparator()));
		Files.writeString(new File(folder, "HAL_settings.txt").toPath(), txt);
	}

	@Override
	public IAcquisitionEngine getAcquisitionEngine()
	{
		return acquisitionEngine;
	}

	@Override
	public ICalibrationManager getCalibrationManager()
	{
		return calibrationManager;
	}

	@Override
	public IPerformanceMonitoring getPerformanceMonitoring()
	{
		return performanceMonitoring;
	}

	@Override
	public void terminate()
	{
		unselectFirmware();
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private final IPerformanceMonitoring performanceMonitoring = new PerformanceMonitoring();

	/**
	 * Null until the first initialize.
	 */
	private DataProviderAPI dataProvider;
	private EnumPlatform platform;
	private EnumMuxUS muxUs;
	private IPlatformProperties platformProperties;
	private CalibrationManager calibrationManager;
	private AcquisitionEngine acquisitionEngine;
	/**
	 * Null means no firmware is selected.
	 */
	private EnumFirmwareCategory firmwareCategory;
	private boolean firmwareOpened;
	private IFullSettingsData settingsData;
	/**
	 * Null whenever no configuration is active; exportCurrentSettings checks this.
	 */
	private Map<String, Integer> settingsWords;
}
