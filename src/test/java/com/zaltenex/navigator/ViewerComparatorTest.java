/*
 * Checks that ViewerComparator orders designers by their category first and by text second, with a
 * null viewer.
 */
package com.zaltenex.navigator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.zaltenex.prop.DesignerProp;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ViewerComparatorTest {
	static DesignerProp designer(String name, int category) {
		return new DesignerProp(new PropCnr(Atom.get(name))) {
			@Override
			public int getCNCategory() {
				return category;
			}
		};
	}

	@Test
	void sortsDesignersByCategoryThenText() {
		DesignerProp b = designer("b", -1), a = designer("a", 0), c = designer("c", -1);
		Object[] items = {a, c, b};
		Arrays.sort(items, (x, y) -> new ViewerComparator().compare(null, x, y));
		// b and c share category -1 and come before a, whose category is 0; b precedes c by name.
		assertArrayEquals(new Object[] {b, c, a}, items);
	}
}
