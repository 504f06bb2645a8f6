package fr.m2m.hal.platform;

public enum EnumPlatform
{
	GEKKO, GEKKO_EMU, MANTIS, MANTIS_EMU, SALAMANDER, SALAMANDER_EMU, IGUANA, IGUANA_EMU, PANTHER, PANTHER_EMU, PC_NO_EMU, AUTO;

	public boolean isEmu()
	{
		// PC_NO_EMU is excluded by name because it also ends in _EMU.
		return this != PC_NO_EMU && name().endsWith("_EMU");
	}

	/** The emulated twin; itself when it already is one or has none. */
	public EnumPlatform getEquivalentPlatformEmu()
	{
		// GEKKO gives GEKKO_EMU; PC_NO_EMU and AUTO have no twin.
		return isEmu() || this == PC_NO_EMU || this == AUTO ? this : valueOf(name() + "_EMU");
	}

	public EnumPlatform getEquivalentPlatformNotEmu()
	{
		// Strips the _EMU suffix: MANTIS_EMU gives MANTIS.
		return isEmu() ? valueOf(name().substring(0, name().length() - "_EMU".length())) : this;
	}

	/** The constant whose name matches ignoring case, AUTO for anything else. */
	public static EnumPlatform parseString(String name)
	{
		for(EnumPlatform platform : values())
		{
			if(platform.name().equalsIgnoreCase(name)) return platform;
		}
		return AUTO;
	}
}
