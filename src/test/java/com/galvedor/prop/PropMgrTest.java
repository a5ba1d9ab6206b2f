/*
 * Checks that PropMgr resolves a name built by getReferencePropName once the sessions root is
 * registered under EditorSessionsProp.NAME. It also checks that a plain name resolves relative to
 * a screen child, and that lookups stop after unregisterRoot.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalProps;

class PropMgrTest {
	@Test
	void resolvesReferencesMadeByGetReferencePropName() throws PropException {
		EditorSessionsProp sessions = new EditorSessionsProp(Atom.SYSTEM);
		EditorTerminalProps session = new EditorTerminalProps(Atom.get("s1"));
		sessions.addProp(session);
		session.setInt("kbdKey.1", 3);
		GProp<?> key = session.getProp("kbdKey.1");
		assertEquals("$*TerminalSessions:s1.kbdKey.1", key.getReferencePropName());
		PropMgr mgr = new PropMgr();
		mgr.registerRoot(EditorSessionsProp.NAME, sessions);
		EditorScreenProp screen = new EditorScreenProp(Atom.get("scr"));
		// The screen is not in the sessions tree, so this lookup can succeed only through the
		// registered root.
		assertSame(key, mgr.resolve(screen, key.getReferencePropName()));
		assertSame(screen.getFields(), mgr.resolve(screen.getIdentifications(), "fields"));
		mgr.unregisterRoot(EditorSessionsProp.NAME, sessions);
		assertNull(mgr.resolve(screen, key.getReferencePropName()));
	}
}
