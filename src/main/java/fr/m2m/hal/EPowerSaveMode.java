/*
 * Power save levels; the driver receives the ordinal, so the order of constants matters.
 */
package fr.m2m.hal;

public enum EPowerSaveMode
{
	None, Level_1
}
