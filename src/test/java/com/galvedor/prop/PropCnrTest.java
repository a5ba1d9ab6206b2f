/*
 * Exercises PropCnr trees: typed lookups, listener events, dispose, generated names and deep
 * cloning of a screen.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.galvedor.event.GEvent;
import com.zaltenex.term.prop.EditorScreenFieldProp;
import com.zaltenex.term.prop.EditorScreenProp;

class PropCnrTest {
	@Test
	void getAllPropsReturnsArrayOfRequestedType() {
		PropCnr root = new PropCnr(Atom.get("root"));
		PropCnr sub = new PropCnr(Atom.get("sub"));
		root.addProp2(sub);
		root.setInt("a", 1);
		sub.setInt("b", 2);
		sub.setString("c", "x");
		// The true flag descends into sub, so ints a and b are both found and the string c is left
		// out. getProps looks only at root's own children and finds just a. The returned array's
		// runtime class follows the requested type.
		IntProp[] ints = root.getAllProps(IntProp.class, true);
		assertEquals(IntProp[].class, ints.getClass());
		assertEquals(2, ints.length);
		assertEquals(1, root.getProps(IntProp.class).length);
		assertEquals(IGProp[].class, root.getProps(IGProp.class).getClass());
	}

	@Test
	void listenerReceivesEventsOfSubtree() {
		PropCnr root = new PropCnr(Atom.get("root"));
		PropCnr sub = new PropCnr(Atom.get("sub"));
		root.addProp2(sub);
		List<GEvent> events = new ArrayList<>();
		// The listener is on root but still sees changes made inside sub.
		root.addPropListener(events::add);
		sub.setInt("x", 5);
		// Setting x to 5 a second time fires no event, so the second recorded event is the
		// removal.
		sub.setInt("x", 5);
		sub.removeProp2("x");
		assertEquals(GEvent.ATTR_CHANGED, events.get(0).getEventID());
		// For a value change the source is the container and the target is the changed prop. For a
		// removal the source is the removed prop itself.
		assertSame(sub, events.get(0).getSource());
		assertSame(Atom.get("x"), events.get(0).getEventTarget().getPropAtom());
		assertEquals(GEvent.PROP_REMOVED, events.get(1).getEventID(), "an unchanged value fires nothing");
		assertEquals(Atom.get("x"), events.get(1).getSource().getPropAtom());
	}

	/** A closed capture editor disposes the terminal props that its project still caches and hands out again. */
	@Test
	void disposedContainerKeepsItsChildren() {
		PropCnr root = new PropCnr(Atom.get("root"));
		PropCnr props = new PropCnr(Atom.get("props"));
		root.addProp2(props);
		props.setString("file", "a.ee");
		// After dispose the container still holds its own values, but it is no longer found under
		// root.
		props.dispose();
		assertEquals("a.ee", props.getString("file"));
		assertNull(root.getProp("props"), "the disposed prop leaves its live parent");
	}

	@Test
	void uniqueAndCopyAtomsAvoidExistingNames() throws PropException {
		PropCnr cnr = new PropCnr(Atom.get("c"));
		cnr.addProp(new IntProp(cnr.createUniqueAtom("")));
		// Once the first generated name is in use, an empty prefix yields "2". A free prefix such
		// as "s" comes back unchanged, and a taken one gets a number appended.
		assertEquals("2", cnr.createUniqueAtom("").toString());
		assertSame(Atom.get("s"), cnr.createUniqueAtom("s"));
		cnr.addProp(new IntProp(Atom.get("s")));
		assertEquals("s1", cnr.createUniqueAtom("s").toString());
		assertEquals("CopyOfs", cnr.createCopyOfAtom(Atom.get("s")).toString());
		// A second child named s is refused, and so is a reorder list that names only one of the
		// two children.
		assertThrows(PropException.class, () -> cnr.addProp(new IntProp(Atom.get("s"))));
		assertThrows(PropException.class, () -> cnr.reorderProps(new Atom[] { Atom.get("s") }));
	}

	@Test
	void cloneOfScreenIsDeepAndRebound() throws Exception {
		EditorScreenProp screen = new EditorScreenProp(Atom.get("scr"));
		screen.getFields().addProp(new EditorScreenFieldProp(Atom.get("f")));
		// This listener fails the test if any event from the clone or its making reaches the
		// original.
		screen.addPropListener(e -> fail("the clone must not share listeners"));
		EditorScreenProp copy = screen.clone();
		assertNotSame(screen.getFields(), copy.getFields());
		assertSame(copy, copy.getFields().getParent());
		assertNull(copy.getParent());
		copy.getFields().getProp("f", PropCnr.class).setInt("x", 3);
		// The original's field has no x, so getInt reads 0, which shows the copy's field is a
		// separate object.
		assertEquals(0, screen.getFields().getProp("f", PropCnr.class).getInt("x"));
	}
}
