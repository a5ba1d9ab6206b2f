/*
 * Builds a module folder of VirtualSpace and screen files in one static container and links screen
 * actions and fields to VirtualSpace members through VSLinks operations. Verification errors are
 * collected as "id: message" strings. The tests check that a linked action's actor resolves back
 * to its screen action and verifies without errors. They also check that repointing a screen to
 * another VirtualSpace, pointing it at something that is not a VirtualSpace, or removing a linked
 * field each produces the expected errors.
 */
package com.zaltenex.term.prop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.vs.VSParticipant;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.vs.link.VSLinks;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVirtualSpace;

/** VirtualSpace links in a module folder: ".vs" files beside the screens, referenced by path below the folder. */
class EditorTerminalActionActorTest {
	/**
	 * This container is shared by every test and is never emptied, so each test uses its own file
	 * names to keep its files apart.
	 */
	static final PropCnr module = new PropCnr(Atom.get("Screens"));

	/**
	 * Puts the data inside a folder node of the given name, so the node acts as a file holding its
	 * content, and returns the data with the type it was passed.
	 */
	static <P extends PropCnr> P file(String name, P data) {
		PropCnr node = new PropCnr(Atom.get(name));
		module.addProp2(node);
		node.addProp2(data);
		return data;
	}

	/**
	 * Every VirtualSpace gets a field named custNo and an action named search; the link and field
	 * tests refer to them by these names.
	 */
	static EditorVirtualSpace virtualSpace(String name) {
		EditorVirtualSpace vs = file(name, new EditorVirtualSpace(Atom.get(name)));
		vs.addProp2(new EditorVSField(Atom.get("custNo")));
		vs.addProp2(new EditorVSAction(Atom.get("search")));
		return vs;
	}

	static EditorScreenProp screen(String name, EditorVirtualSpace vs) {
		EditorScreenProp screen = file(name, new EditorScreenProp(Atom.get(name)));
		// The screen joins the VirtualSpace through a VSParticipant that holds the VirtualSpace's
		// reference name.
		screen.addProp2(new VSParticipant(Atom.VIRTUALSPACE, vs.getReferencePropName()));
		return screen;
	}

	/**
	 * Runs verify on a single prop into a fresh PropVerification and flattens each error to "id:
	 * message", so tests can match on the id prefix.
	 */
	static List<String> errors(PropCnr prop) {
		PropVerification pv = new PropVerification();
		prop.verify(pv);
		List<String> list = new ArrayList<>();
		for (PropVerificationError e : pv.getErrors())
			list.add(e.getId() + ": " + e.getMessage());
		return list;
	}

	/** Links the screen's action to the VirtualSpace action "search" as the property sheet does. */
	static EditorTerminalActionActor.Settings link(EditorScreenProp screen, EditorVirtualSpace vs) throws Exception {
		EditorScreenActionProp action = new EditorScreenActionProp(Atom.get("enter"));
		screen.getActions().addProp(action);
		// setLink is given the operation to fill, and execute applies it; the assertSame
		// afterwards checks that the action now resolves to search.
		ComplexOperation op = new ComplexOperation("Set VirtualSpace action", null, null);
		assertTrue(VSLinks.setLink(action, "vsAction", vs.getProp("search").getReferencePropName(), op, null));
		op.execute(null, null);
		EditorVSAction search = vs.getProp("search", EditorVSAction.class);
		assertSame(search, action.getVSAction());
		// The first actor of the search action is taken as the one the link created and is cast to
		// the terminal actor's settings.
		return (EditorTerminalActionActor.Settings) search.getActionActors().getProps()[0];
	}

	@Test
	void actorOfLinkedScreenActionResolvesAndVerifies() throws Exception {
		EditorVirtualSpace vs = virtualSpace("Customer");
		EditorScreenProp screen = screen("Login", vs);
		EditorTerminalActionActor.Settings settings = link(screen, vs);
		assertSame(screen.getActions().getProp("enter"), settings.getScreenActionProp());
		assertTrue(settings.canGoto());
		assertSame(vs, settings.getDesigner().getVirtualSpace());
		assertTrue(vs.getParticipantsHolder().contains(screen));
		assertEquals(List.of(), errors(settings));
	}

	@Test
	void screenOfAnotherVirtualSpaceIsAnError() throws Exception {
		EditorVirtualSpace vs = virtualSpace("Orders"), other = virtualSpace("Stock");
		EditorScreenProp screen = screen("OrderEntry", vs);
		EditorTerminalActionActor.Settings settings = link(screen, vs);
		// Repointing the screen to Stock leaves its action linked to Orders, which verify reports
		// as two errors: first noref, naming Stock.Stock, then ref.
		screen.getVSParticipant().setValue(other.getReferencePropName());
		List<String> errors = errors(settings);
		assertEquals(2, errors.size(), errors.toString());
		assertTrue(errors.get(0).startsWith("noref: ") && errors.get(0).contains("VirtualSpace is Stock.Stock"), errors.get(0));
		assertTrue(errors.get(1).startsWith("ref: "), errors.get(1));
	}

	@Test
	void screenWhoseVirtualSpaceNamesNoVirtualSpaceIsAnError() {
		EditorVirtualSpace vs = virtualSpace("Clients");
		EditorScreenProp screen = screen("ClientList", vs), other = screen("ClientEdit", vs);
		assertFalse(errors(screen).stream().anyMatch(e -> e.startsWith("vs.participant")));
		// A screen's reference name does not denote a VirtualSpace, so the participant check
		// reports vs.participant.
		screen.getVSParticipant().setValue(other.getReferencePropName());
		assertTrue(errors(screen).stream().anyMatch(e -> e.startsWith("vs.participant: ")), errors(screen).toString());
	}

	@Test
	void fieldLinkToMissingVirtualSpaceFieldIsAnError() throws Exception {
		EditorVirtualSpace vs = virtualSpace("Account");
		EditorScreenProp screen = screen("AccountScreen", vs);
		EditorScreenFieldProp field = new EditorScreenFieldProp(Atom.get("acct"));
		screen.getFields().addProp(field);
		ComplexOperation op = new ComplexOperation("Set VirtualSpace field", null, null);
		VSLinks.setLink(field, "vs", vs.getReferencePropName() + ".custNo", op, null);
		op.execute(null, null);
		assertFalse(errors(field).stream().anyMatch(e -> e.startsWith("vs.ref")));
		// After custNo is removed, the field still points at Account.Account.custNo, and verify
		// reports this under vs.ref.
		vs.removeProp2("custNo");
		assertTrue(errors(field).stream().anyMatch(e -> e.startsWith("vs.ref: ") && e.contains("Account.Account.custNo")), errors(field).toString());
	}
}
