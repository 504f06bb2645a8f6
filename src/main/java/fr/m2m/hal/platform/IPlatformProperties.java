/*
 * Board revision, read once by HAL.initialize.
 */
package fr.m2m.hal.platform;

public interface IPlatformProperties
{
	enum Revision { A, B, C }

	Revision getRevision();
}
