package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.fw.EnumFirmwareCategory;

import java.util.Map;

public interface IFullSettingsData
{
	/**
	 * Configuring fails unless this matches the opened firmware's category.
	 */
	EnumFirmwareCategory getFirmwareCategory();

	/** Appends this data's settings words, each by its name, in the board's order. */
	void addSettingsWords(Map<String, Integer> words);
}
