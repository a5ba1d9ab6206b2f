/*
 * Checks how PropCnrEditorProperties parses its attribute specs: a lone "$", an atom, a name with
 * tab-separated options, a "$name=key" spec and a "%name" spec.
 */
package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.prop.Atom;
import com.zaltenex.prop.PropCnrEditorProperties.Attribute;

import java.util.List;

import org.junit.jupiter.api.Test;

class PropCnrEditorPropertiesTest {
	@Test
	void parsesTheAttributeSpecs() {
		List<Attribute> list = new PropCnrEditorProperties(null, new Object[] {"$", Atom.DESCR, "vs\tmulti:0", "$class=fldClass", "%extends"}).getAttributes();
		assertEquals('$', list.get(0).kind);
		Attribute descr = list.get(1), vs = list.get(2), cls = list.get(3), ext = list.get(4);
		assertEquals("descr", descr.name);
		assertEquals("descr", descr.key);
		assertEquals("vs", vs.name);
		assertEquals("0", vs.option("multi"));
		assertNull(descr.option("multi"));
		// "$class=fldClass" gives kind 's' with the name before '=' and the key after it, while a
		// lone "$" keeps kind '$'.
		assertEquals('s', cls.kind);
		assertEquals("class", cls.name);
		assertEquals("fldClass", cls.key);
		assertEquals('%', ext.kind);
		assertEquals("extends", ext.name);
	}
}
