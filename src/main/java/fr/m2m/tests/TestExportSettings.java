/*
 * A parameterized JUnit test that checks whether exporting the current HAL settings reproduces
 * stored reference binaries. configs() initializes one shared static HAL with auto-detected
 * platform and mux, then turns each second-level folder under the platform's reference directory
 * into a test case. The constructor reads the firmware category from each case path. test()
 * selects and opens that firmware, loads the reference XML and configures the HAL. It then exports
 * into tmp/HALSettings, copies the reference text beside the export and compares the binary files
 * byte by byte. The firmware is released after each case, and the HAL is terminated once at the
 * end.
 */
package fr.m2m.tests;

import fr.m2m.hal.CaptureHalApiProvider;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class TestExportSettings
{
	@Parameterized.Parameters(name = "{0}")
	public static Collection< Path > configs()
	{
		// The static hal is assigned here because the Parameters method runs before any test
		// instance exists; test, release and releaseAll all depend on it.
		hal = CaptureHalApiProvider.getHAL();
		File halRoot = new File(System.getenv("GEK_APP_HOME"), "HAL");
		hal.initialize(halRoot, halRoot, halRoot, EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO);
		// Wraps the checked IOException from Files.list so the call fits a Function used in the
		// stream.
		Function<Path, Stream<Path>> listSubPath = p -> { try { return Files.list(p); } catch(IOException e) { throw new RuntimeException(e); } };
		Path dir = FileSystems.getDefault().getPath(System.getenv("GEK_APP_HOME"), "HCM", "HALSettings");
		String platformDirName = getPlatformDirName(hal.getPlatform(), hal.getPlatformProperties());
		// Lists platform/category, then platform/category/case, and makes each path relative to
		// HALSettings. The result is a path such as P/autotest/c1.
		return listSubPath.apply(dir.resolve(platformDirName))
			.flatMap(listSubPath)
			.map( dir::relativize )
			.collect(Collectors.toList());
	}

	/**
	 * Maps an emulated platform to its non-emulated equivalent. IGUANA at revision A or B uses its
	 * plain name, revision C uses name + "_RevB", and any other revision throws.
	 */
	private static String getPlatformDirName(EnumPlatform platform, IPlatformProperties prop)
	{
		if(platform.isEmu()) { platform = platform.getEquivalentPlatformNotEmu(); }
		if(platform==EnumPlatform.IGUANA)
		{
			switch(prop.getRevision())
			{
				case A:
				case B: return platform.name();
				case C: return platform.name()+"_RevB";
				default: throw new UnsupportedOperationException();
			}
		}
		return platform.name();
	}


	@After
	public void release()
	{
		// Both guards let cleanup run after a test that failed between selecting and opening the
		// firmware.
		if(hal.isFirmwareOpened()) hal.closeFirmware();
		if(hal.isFirmwareSelected()) hal.unselectFirmware();
	}

	@AfterClass
	public static void releaseAll()
	{
		hal.terminate();
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static IHAL hal;

	private final Path test;
	private final EnumFirmwareCategory fwCategory;


	// -----------------------------------------------------------------------------------------
	// TestExportSettings
	// -----------------------------------------------------------------------------------------
	public TestExportSettings(Path test)
	{
		this.test = test;
		// The second path element, such as "autotest" in P/autotest/c1, is upper-cased. valueOf
		// throws IllegalArgumentException if no category matches.
		fwCategory = EnumFirmwareCategory.valueOf(test.subpath(1, 2).toString().toUpperCase());
	}

	// -----------------------------------------------------------------------------------------
	// test
	// -----------------------------------------------------------------------------------------
	@Test
	public void test()
	{
		hal.selectFirmware(fwCategory);
		hal.openFirmware();
		Path src = FileSystems.getDefault().getPath(System.getenv("GEK_APP_HOME"), "HCM", "HALSettings").resolve(test).resolve("HAL");
		Path dst = FileSystems.getDefault().getPath(System.getenv("GEK_APP_HOME"), "tmp", "HALSettings").resolve(test);
		try
		{
			IFullSettingsData settings = hal.loadSettings(src.resolve("HAL_fullSettingsData.xml").toFile());

			hal.configure(settings);

			hal.exportCurrentSettings(dst.toString());

			try
			{
					// The reference text file is copied next to the export for later inspection,
					// not compared. REPLACE_EXISTING lets reruns overwrite it.
					Files.copy( src.resolve( "HAL_settings.txt" ), dst.resolve( "HAL_settings_ref.txt" ), StandardCopyOption.REPLACE_EXISTING );
			}
			catch( IOException e )
			{
				throw new RuntimeException( e );
			}

			try(InputStream srcStream = Files.newInputStream(src.resolve("HAL_settings.bin"));
				InputStream dstStream = Files.newInputStream(dst.resolve("HAL_settings.bin")))
			{
				// The available() counts are compared before reading, so a size mismatch can fail
				// fast.
				Assert.assertEquals(srcStream.available(), dstStream.available());

				byte [] srcBuffer = new byte[1024];
				byte [] dstBuffer = new byte[1024];

				// Reads both files in 1024-byte chunks while each stream reports bytes remaining.
				// Each chunk must have the same read count and identical bytes.
				while(srcStream.available()!=0 && dstStream.available()!=0)
				{
					int srcRead = srcStream.read(srcBuffer);
					int dstRead = dstStream.read(dstBuffer);

					Assert.assertEquals(srcRead, dstRead);

					for(int i=0;i<srcRead;i++)
					{
						Assert.assertEquals(srcBuffer[i], dstBuffer[i]);
					}
				}
			}
		}
		catch( IOException e )
		{
			throw new RuntimeException( e );
		}
	}
}
