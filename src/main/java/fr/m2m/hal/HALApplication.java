/*
 * Runs a visualization acquisition on the platform and firmware named by system properties and
 * logs a summary of each frame. The sequence is: initialize the HAL, select and open the firmware,
 * load and apply the settings file, then start the acquisition engine. Each loop pass polls until
 * data is ready and locks the frame. It may export the frame, logs the trigger time plus the first
 * image and peak values, then unlocks the frame. The loop ends on a timeout or after
 * FRAME_COUNT_MAX frames. The engine is then stopped and the firmware closed and unselected, in
 * that order.
 */
package fr.m2m.hal;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.tests.TestHALSettings;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class HALApplication
{
	public static void main(String [] args) throws IOException
	{
		IHAL hal = CaptureHalApiProvider.getHAL();


		// -------------------------------------
		// Default settings
		// -------------------------------------
		File gekAppHomeFile = new File(System.getenv("GEK_APP_HOME"));
		// Platform and mux are both derived from the same PLATFORM property.
		EnumPlatform      enumPlatform = TestHALSettings.getPlatform(System.getProperty("PLATFORM"));
		EnumMuxUS         enumMuxUs    = TestHALSettings.getMuxUs   (System.getProperty("PLATFORM"));
		EnumFirmwareCategory enumFirmwareCategory = TestHALSettings.getFirmwareCategory(System.getProperty("FIRMWARE"));
		File             settingsRefFile = new File(System.getProperty("SETTINGS_FILE"));

		File             halRootFile      = new File(gekAppHomeFile, "HAL");
		boolean          onlyOneTrigger   = Boolean.parseBoolean(System.getProperty("ONLY_ONE_TRIGGER"));
		// EXPORT_DST_FOLDER is optional; when it is null, per-frame export below is skipped.
		File             exportDstFolder  = System.getProperty("EXPORT_DST_FOLDER")!=null ? new File(System.getProperty("EXPORT_DST_FOLDER")) : null;
		int              timeout_ms       = 5000;

		if(exportDstFolder!=null)
		{
			exportDstFolder.delete();
		}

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

		IFullSettingsData data = hal.loadSettings(settingsRefFile);

		chrono.start();
		hal.configure(data);
		chrono.stop();
		LogSettings.printLn("Configure" + chrono.getDeltaMsStr(""));

		IAcquisitionEngine acquisitionEngine = hal.getAcquisitionEngine();

		acquisitionEngine.start(EAcquisitionMode.VISUALIZATION);

		int frameIdx = 0;

		// With ONLY_ONE_TRIGGER=true one frame is read; otherwise up to 30 are read, about half a
		// second apart.
		final int FRAME_COUNT_MAX = onlyOneTrigger ? 1 : 30;

		while(true)
		{
			// Wait until Visu data are ready
			System.err.println(System.lineSeparator());

			long t0 = System.currentTimeMillis();
			// Polls every 50 ms, so with timeout_ms=5000 there are about 100 checks before giving
			// up.
			while(!acquisitionEngine.hasDataReady() && System.currentTimeMillis() - t0<timeout_ms)
			{
				sleep(50);
			}

			// The readiness check is repeated after the loop, so data that arrives exactly at the
			// deadline is still used. Breaking here happens before any lock, so no unlock is
			// needed.
			if(!acquisitionEngine.hasDataReady())
			{
				LogSettings.printLn("ERROR: Timeout (" + timeout_ms + "ms) is reached: No data are available");
				break;
			}

			// Locking pins one frame, and every getVisualizationLocked* call below reads from that
			// same frame. The frame must stay locked until unlockVisualizationData.
			IFrame frame = acquisitionEngine.lockVisualizationData();

			if(exportDstFolder!=null)
			{
				// Frames are exported to subfolders named by loop index: "#0", "#1" and so on.
				File dst = new File(exportDstFolder, "#" + frameIdx);
				chrono.start();
				acquisitionEngine.exportVisualizationDataWithInfo(dst);
				chrono.stop();
				LogSettings.printLn("Export frame with info" + chrono.getDeltaMsStr(""));
			}

			StringBuilder stringBuilder = new StringBuilder();

			int frameId = acquisitionEngine.getVisualizationLockedFrameId();
			IFrameExtractor frameExtractor = acquisitionEngine.getVisualizationLockedFrameExtractor();
			IFrameInfo      frameInfo      = acquisitionEngine.getVisualizationLockedFrameInfo();

				// The buffer view is sliced to the trigger bytes of this frame id before they are
				// decoded.
				IFrameExtractor.ITrigger trigger =
					frameExtractor.extractTrigger(frame.getBufferView(frameInfo.getTriggerAddress(frameId), frameInfo.getTriggerSize(frameId)));
				stringBuilder.append("Frame #" + frameId + "  coder time=" + trigger.getTime());

				// The breaks below limit output to the first data id of each salvo. For that data
				// id, only shot 0 is read.
				for(int salvoId : frameInfo.getSalvoIds())
				{
					for(int dataId : frameInfo.getDataIds(salvoId))
					{
						if(frameInfo.hasImageData(salvoId, dataId))
						{
							IFrameExtractor.IImageData imageData = frameExtractor.extractImageData(frame.getBufferView(frameInfo.getImageDataAddress(frameId, salvoId, dataId), frameInfo.getImageDataSize(frameId, salvoId, dataId)), salvoId, dataId);
							stringBuilder.append(
								"  col=" + imageData.getColumnCount() +
								" ech=" + imageData.getRowCount() +
								" val[0][0]=" + imageData.getValue(0, 0));
						}

						// If getShotCount returns 0 for a salvo, the body never runs and no peak
						// is logged.
						for(int shotId=0;shotId<frameInfo.getShotCount(salvoId);shotId++)
						{
							if(frameInfo.hasPeakData(salvoId, dataId))
							{
								IFrameExtractor.IPeakData peakData = frameExtractor.extractPeakData(frame.getBufferView(frameInfo.getPeakDataAddress(frameId, salvoId, dataId, shotId), frameInfo.getPeakDataSize(frameId, salvoId, dataId, shotId)), salvoId, dataId, shotId);
								stringBuilder.append(
									"  amp=" + peakData.getValue() +
									" ech=" + peakData.getSampleIndex());
							}

							// This break makes the shot loop run at most once, with shotId 0.
							break; // Only the first shot
						}

						// This break leaves the dataId loop after the first id, so the salvo loop
						// moves on to the next salvo.
						break; // Only one dataId but make it generic
					}
				}

				LogSettings.printLn(stringBuilder.toString());


			// The frame is unlocked before the pause so the engine can provide the next one.
			acquisitionEngine.unlockVisualizationData();

			// Wait half a second
			sleep(500);

			frameIdx++;

			// frameIdx counts frames already processed. When FRAME_COUNT_MAX is 1, the first frame
			// sets it to 1 and the loop ends.
			if(frameIdx >= FRAME_COUNT_MAX)
			{
				break;
			}
		}

		System.err.println(System.lineSeparator());

		// The engine is stopped before the firmware is closed, and the firmware is closed before
		// it is unselected.
		acquisitionEngine.stop();

		hal.closeFirmware();
		hal.unselectFirmware();
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================

	private static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
