/*
 * Settings of the autotest firmware: the constructor sets the category to AUTOTEST, and a testMask
 * word is added to the inherited salvo words.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.fw.EnumFirmwareCategory;

import java.util.Map;

/**
 * Settings of the autotest firmware: no salvo, a mask of the 8 tests to run.
 */
public class FullSettingsDataAutotest extends FullSettingsData
{
	public FullSettingsDataAutotest()
	{
		setFirmwareCategory(EnumFirmwareCategory.AUTOTEST);
	}

	public int getTestMask()
	{
		return testMask;
	}

	public void setTestMask(int testMask)
	{
		this.testMask = testMask;
	}

	public void enableAllTest()
	{
		// With TEST_COUNT 8, (1 << 8) - 1 = 255 = 0xff, one bit for each of the eight tests.
		testMask = (1 << TEST_COUNT) - 1;
	}

	@Override
	public void addSettingsWords(Map<String, Integer> words)
	{
		// The inherited words are put first, then testMask.
		super.addSettingsWords(words);
		words.put("testMask", testMask);
	}

	// =========================================================================================
	// =================================== [PRIVATE AREA] ======================================
	// =========================================================================================
	private static final int TEST_COUNT = 8;

	private int testMask;
}
