package com.zaltenex.term;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PluginPreferenceTest {
	/** The stored key table ("AWT key:host keys of the 8 modifier combinations in hex;...") gives the map the terminal takes. */
	@Test
	void keyboardMapReadsTheStoredKeyTable() {
		PluginPreference preference = new PluginPreference(PluginPreference.P_TERM_KEYBOARD);
		// Each value is a hex byte: "16" is 0x16, and "ff" is 0xFF, which reads as -1 in a Java
		// byte.
		preference.keyboardMap = "116:16,ff,ff,ff,ff,ff,ff,ff;10:3,9,ff,ff,ff,ff,ff,ff";
		Map<Integer, byte[]> map = preference.getKeyboardMap();
		// The keys come back in the order of the stored table, so the map keeps insertion order.
		assertArrayEquals(new Integer[] { 116, 10 }, map.keySet().toArray());
		assertArrayEquals(new byte[] { 0x16, -1, -1, -1, -1, -1, -1, -1 }, map.get(116));
		assertArrayEquals(new byte[] { 3, 9, -1, -1, -1, -1, -1, -1 }, map.get(10));
	}
}
