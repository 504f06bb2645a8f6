/*
 * Runs HALApplication.main once, with its inputs given as system properties, and checks from
 * System.err that exactly one frame line is printed in the expected format and that frame #0 was
 * exported as frame.bin and frame_info.txt.
 */
package fr.m2m.hal;

import fr.m2m.tests.StdErr;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

public class HALApplicationTest
{
	@Test
	public void logsAndExportsOneFrame() throws Throwable
	{
		File exportDir = new File(System.getenv("GEK_APP_HOME"), "tmp/HALApplication");
		System.setProperty("PLATFORM", "Iguana_64x128");
		System.setProperty("FIRMWARE", "Standard");
		System.setProperty("SETTINGS_FILE", "settings/HAL_fullSettingsData.xml");
		System.setProperty("ONLY_ONE_TRIGGER", "true");
		System.setProperty("EXPORT_DST_FOLDER", exportDir.getPath());

		String log = StdErr.capture(() -> HALApplication.main(new String[0]));

		// split with limit -1 keeps trailing empty parts, so the piece count minus one is the
		// number of occurrences.
		assertEquals(1, log.split("Frame #", -1).length - 1);
		assertTrue(log, log.matches("(?s).*Frame #\\d+  coder time=\\d+  col=4 ech=64 val\\[0\\]\\[0\\]=\\d+  amp=\\d+ ech=\\d+  amp=\\d+ ech=\\d+\\R.*"));
		assertTrue(new File(exportDir, "#0/frame.bin").isFile());
		assertTrue(new File(exportDir, "#0/frame_info.txt").isFile());
	}
}
