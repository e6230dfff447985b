/*
 * Checks that isNeedUpdate is true only when its first version is above the second. Dot-separated
 * parts are compared as numbers, so 1.10 is above 1.9, and a missing trailing part acts like 0.
 */
package com.bririrex.data.extra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionManagerTest {

	@Test
	public void updateNeededOnlyWhenAppIsBelowMinimumPartByPartAsNumbers() {
		assertFalse(VersionManager.isNeedUpdate("1.0.0", "1.0.0"));
		assertTrue(VersionManager.isNeedUpdate("1.0.1", "1.0.0"));
		assertFalse(VersionManager.isNeedUpdate("1.0.0", "1.0.1"));
		assertTrue(VersionManager.isNeedUpdate("1.10", "1.9"));
		assertFalse(VersionManager.isNeedUpdate("1.9", "1.10"));
		assertTrue(VersionManager.isNeedUpdate("2", "1.9.9"));
		assertTrue(VersionManager.isNeedUpdate("1.0.1", "1.0"));
		assertFalse(VersionManager.isNeedUpdate("1.0", "1.0.0"));
	}
}
