/*
 * Checks that QuickFixer offers one fresh resolution per registered fix id listed in a marker's
 * attribute, skips unknown ids, and ties each resolution to its marker.
 */
package com.zaltenex.quickfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltenex.term.project.CloseProjectQuickFixer;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.junit.jupiter.api.Test;

class QuickFixerTest {
	static IMarker marker(String quickFixIds) {
		return (IMarker)Proxy.newProxyInstance(IMarker.class.getClassLoader(), new Class<?>[] { IMarker.class },
			(proxy, method, args) -> QuickFixer.MARKER_ATTRIBUTE.equals(args[0]) ? quickFixIds : args[1]);
	}

	@Test
	void offersAFreshRegisteredFixPerIdTheMarkerNames() {
		CloseProjectQuickFixer registered = new CloseProjectQuickFixer();
		QuickFixer.register(CloseProjectQuickFixer.ID, registered);
		// The ids are comma-separated; "unknown" has no registered fix and is skipped.
		IMarker marker = marker("unknown," + CloseProjectQuickFixer.ID);
		QuickFixer generator = new QuickFixer();

		assertTrue(generator.hasResolutions(marker));
		IMarkerResolution[] fixes = generator.getResolutions(marker);
		assertEquals(1, fixes.length);
		assertEquals("Close the project", fixes[0].getLabel());
		// The registered instance serves as a template; each resolution is a different object.
		assertNotSame(registered, fixes[0]);
		// The resolution is a QuickFixAdapter that keeps the marker it was made for.
		assertSame(marker, ((QuickFixAdapter)fixes[0]).marker);
		assertFalse(generator.hasResolutions(marker("unknown")));
	}
}
