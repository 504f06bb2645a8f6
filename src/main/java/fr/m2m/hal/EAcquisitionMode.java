/*
 * Acquisition modes; AcquisitionEngine.start does not read the value.
 */
package fr.m2m.hal;

public enum EAcquisitionMode
{
	VISUALIZATION
}
