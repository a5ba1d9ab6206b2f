package com.zaltenex.term.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HotSpotTest {
	/** With only key hot spots enabled, the links add nothing to the row, so the row's spots don't pile up. */
	@Test
	void inactiveHotSpotFindsNothing() {
		KeyHotSpot keys = new KeyHotSpot();
		keys.initialize("|20|PF#=", true);
		Hyperlink links = new Hyperlink();
		links.initialize("http://", false);
		char[] line = "PF3=Exit  http://host".toCharArray();
		// Only the key hot spots find PF3=; the http text is left to the links.
		List<HotSpot> row = keys.parse(line, new ArrayList<HotSpot>());
		assertEquals(1, row.size());
		// The links are disabled, so their result stays empty although they are handed the row
		// already holding PF3.
		assertTrue(links.parse(line, row).isEmpty());
	}

	/** A function key hot spot sends its own key, also where a shorter key (F1) is its prefix. */
	@Test
	void functionKeyHotSpotSendsItsOwnKey() {
		KeyHotSpot keys = new KeyHotSpot();
		keys.initialize("|20|F#", true);
		List<HotSpot> row = keys.parse("F1=Help  F12=Cancel  ".toCharArray(), new ArrayList<HotSpot>());
		assertEquals(2, row.size());
		// The expected codes start at 20 for F1, so F12 gives 31 and is not read as F1 followed by
		// a 2.
		assertEquals(20, ((KeyHotSpot) row.get(0)).sendKey);
		assertEquals(31, ((KeyHotSpot) row.get(1)).sendKey);
	}
}
