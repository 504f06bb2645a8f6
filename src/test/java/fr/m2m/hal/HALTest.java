/*
 * Drives the HAL from CaptureHalApiProvider through initialize, selectFirmware, openFirmware,
 * configure and its acquisition engine, checking which steps throw HALException when called out of
 * order or in the wrong state. openStandard chains the full setup on the emulated Iguana 64x128
 * with the standard settings file. export configures a given bean and returns the bytes of the
 * exported HAL_settings.bin. release runs after each test to terminate the HAL and clear the
 * DEVICE_* properties that some tests set.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsData;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataAutotest;
import fr.m2m.tests.StdErr;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** Rules of the HAL's lifecycle, settings and acquisition. */
public class HALTest
{
	/**
	 * JUnit runs this even after a failed test, so the next test never inherits an initialized HAL
	 * or a board identity.
	 */
	@After
	public void release()
	{
		hal.terminate();
		System.clearProperty("DEVICE_PLATFORM");
		System.clearProperty("DEVICE_MUX_US");
		System.clearProperty("DEVICE_REVISION");
	}

	@Test
	public void autoPlatformComesFromTheBoard()
	{
		// Before any DEVICE_* property is set, AUTO detection must fail; the properties set next
		// must yield SALAMANDER, revision C and two PA_GAIN tables.
		assertThrows(HALException.class, () -> hal.initialize(root, root, root, EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO));

		System.setProperty("DEVICE_PLATFORM", "salamander");
		System.setProperty("DEVICE_MUX_US", "32x128");
		System.setProperty("DEVICE_REVISION", "C");
		hal.initialize(root, root, root, EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO);
		assertEquals(EnumPlatform.SALAMANDER, hal.getPlatform());
		assertEquals(IPlatformProperties.Revision.C, hal.getPlatformProperties().getRevision());
		assertEquals(2, hal.getCalibrationManager().getCalibrationTableCount(ICalibrationManager.Type.PA_GAIN));
	}

	@Test
	public void sessionOpensOnlyOutOfPowerSave() throws Throwable
	{
		hal.initialize(root, root, root, EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_64x128);
		hal.selectFirmware(EnumFirmwareCategory.STANDARD);
		hal.setPowerSaveMode(EPowerSaveMode.Level_1);
		// With power save at Level_1, openFirmware must throw and the session error must appear
		// three times in the log.
		String log = StdErr.capture(() -> assertThrows(HALException.class, hal::openFirmware));
		assertEquals(3, log.split("DPC_Session_PlatformError", -1).length - 1);
		assertFalse(hal.isFirmwareOpened());

		hal.setPowerSaveMode(EPowerSaveMode.None);
		hal.openFirmware();
		assertTrue(hal.isFirmwareOpened());
		// Unselecting also closes the opened firmware, so both flags must drop.
		hal.unselectFirmware();
		assertFalse(hal.isFirmwareOpened());
		assertFalse(hal.isFirmwareSelected());
	}

	@Test
	public void configureNeedsAnOpenedFirmwareOfTheSameCategory()
	{
		hal.initialize(root, root, root, EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_64x128);
		hal.selectFirmware(EnumFirmwareCategory.STANDARD);
		FullSettingsDataAutotest autotest = new FullSettingsDataAutotest();
		// Before openFirmware even the matching standard settings are refused; after it, the
		// autotest bean is refused because its category AUTOTEST differs from the selected
		// STANDARD.
		assertThrows(HALException.class, () -> hal.configure(hal.loadSettings(SETTINGS)));
		hal.openFirmware();
		assertThrows(HALException.class, () -> hal.configure(autotest));
	}

	@Test
	public void sameSettingsGiveTheSameBin() throws Exception
	{
		// openStandard has already configured these settings; each export configures the bean
		// again before writing.
		FullSettingsData data = (FullSettingsData)openStandard().loadSettings(SETTINGS);
		byte[] first = export(data);
		assertArrayEquals(first, export(data));
		// Needs at least two salvos in the settings file; one changed sample count must change the
		// exported bytes.
		data.getSalvos().get(1).getDatas().get(0).setSampleCount(33);
		assertFalse(Arrays.equals(first, export(data)));
	}

	/**
	 * The timeout bounds the busy wait on hasDataReady if no frame ever arrives.
	 */
	@Test(timeout = 5000)
	public void peaksAreTheLargestSamplesOfTheirShot()
	{
		IAcquisitionEngine engine = openStandard().getAcquisitionEngine();
		engine.start(EAcquisitionMode.VISUALIZATION);
		// No frame is ready right after start, so locking must give null.
		assertNull(engine.lockVisualizationData());
		for(int frameCount=0;frameCount<3;frameCount++)
		{
			while(!engine.hasDataReady()) Thread.onSpinWait();
			IFrame frame = engine.lockVisualizationData();
			int frameId = engine.getVisualizationLockedFrameId();
			IFrameInfo info = engine.getVisualizationLockedFrameInfo();
			IFrameExtractor extractor = engine.getVisualizationLockedFrameExtractor();
			// Extracts the image of salvo 0, data 0; getValue(shot, row) reads it with shots as
			// columns and samples as rows.
			IFrameExtractor.IImageData image = extractor.extractImageData(frame.getBufferView(info.getImageDataAddress(frameId, 0, 0), info.getImageDataSize(frameId, 0, 0)), 0, 0);
			for(int shot=0;shot<image.getColumnCount();shot++)
			{
				IFrameExtractor.IPeakData peak = extractor.extractPeakData(frame.getBufferView(info.getPeakDataAddress(frameId, 0, 0, shot), info.getPeakDataSize(frameId, 0, 0, shot)), 0, 0, shot);
				int max = 0;
				for(int row=0;row<image.getRowCount();row++)
				{
					// Only a strictly larger value moves max, so it keeps the first row of the
					// largest value, e.g. values 3, 9, 9 give row 1.
					if(image.getValue(shot, row) > image.getValue(shot, max)) max = row;
				}
				assertEquals(max, peak.getSampleIndex());
				assertEquals(image.getValue(shot, max), peak.getValue());
			}
			// Releases the locked frame before waiting for the next one.
			engine.unlockVisualizationData();
		}
	}

	@Test
	public void startNeedsAConfigure()
	{
		hal.initialize(root, root, root, EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_64x128);
		// Without a selected, opened and configured firmware, start must throw.
		assertThrows(HALException.class, () -> hal.getAcquisitionEngine().start(EAcquisitionMode.VISUALIZATION));
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final File SETTINGS = new File("settings/HAL_fullSettingsData.xml");

	private final IHAL hal = CaptureHalApiProvider.getHAL();
	/**
	 * The same folder serves as all three directories passed to initialize.
	 */
	private final File root = new File(System.getenv("GEK_APP_HOME"), "HAL");

	private IHAL openStandard()
	{
		hal.initialize(root, root, root, EnumPlatform.IGUANA_EMU, EnumMuxUS.MUX_64x128);
		hal.selectFirmware(EnumFirmwareCategory.STANDARD);
		hal.openFirmware();
		hal.configure(hal.loadSettings(SETTINGS));
		return hal;
	}

	private byte[] export(FullSettingsData data) throws Exception
	{
		hal.configure(data);
		// Every export goes to the same folder and overwrites HAL_settings.bin, so its bytes are
		// read before the next export.
		File dir = new File(System.getenv("GEK_APP_HOME"), "tmp/HALTest");
		hal.exportCurrentSettings(dir.getPath());
		return Files.readAllBytes(new File(dir, "HAL_settings.bin").toPath());
	}
}
