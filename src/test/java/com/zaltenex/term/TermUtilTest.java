/*
 * Checks that TermUtil's monospaced font list includes the logical Java font Monospaced.
 */
package com.zaltenex.term;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TermUtilTest {
	@Test
	void fontPageOffersTheMonospacedFonts() {
		assertTrue(Arrays.asList(TermUtil.getAvailableMonospacedFonts()).contains("Monospaced"));
	}
}
