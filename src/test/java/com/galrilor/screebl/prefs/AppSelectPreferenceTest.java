/*
 * Checks how the chosen apps are stored. Packages are joined with "|" in the order given, and no
 * package gives "". The stored text parses back into a map of each package to true, while "" and
 * null give an empty map.
 */
package com.galrilor.screebl.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AppSelectPreferenceTest {

	@Test
	public void theAppListIsStoredAsPipedPackagesAndReadBack() {
		assertEquals("com.a|com.b", AppSelectPreference.toPersistedPreferenceValue("com.a", "com.b"));
		assertEquals("com.a", AppSelectPreference.toPersistedPreferenceValue(Arrays.<CharSequence>asList("com.a")));
		assertEquals("", AppSelectPreference.toPersistedPreferenceValue());
		Map<String, Boolean> both = new HashMap<>();
		both.put("com.a", true);
		both.put("com.b", true);
		assertEquals(both, AppSelectPreference.fromPersistedPreferenceValue("com.a|com.b"));
		assertTrue(AppSelectPreference.fromPersistedPreferenceValue("").isEmpty());
		assertTrue(AppSelectPreference.fromPersistedPreferenceValue(null).isEmpty());
	}
}
