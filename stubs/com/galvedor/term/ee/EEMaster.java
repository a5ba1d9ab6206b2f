// Replacement of the missing runtime library's EEMaster: creates captures (.ee) and reads/writes recordings (.eem).
package com.galvedor.term.ee;

/*
 * .eem file layout (XML, UTF-8); capture files are relative to the recording's folder, empty attributes mean "any":
 *   <recording init="first screen" delay="ms before the next screen shows" simple="true|false">
 *     <screen name="Login" file="Capture 1.ee"/> ...
 *     <logic src="Login" key="Enter" x="10" y="5" comp="USER1" dst="Menu"/> ...
 *   </recording>
 * Replay: on a host key the first logic item whose src is the current screen, whose key is the key's name
 * (KeyboardRemapper.getKeyName) and whose comp equals the screen text at x, y moves to dst; when none matches,
 * a simple recording moves to the next screen in order.
 */

import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostSession;
import com.galvedor.term.KeyboardRemapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EEMaster {
	private static final String[] ITEM = { "src", "key", "x", "y", "comp", "dst" };

	private final String fileName;
	private final Element root;
	/** Screen name -> canonical capture file, in recording order. */
	final LinkedHashMap<String, String> screens = new LinkedHashMap<>();

	/** Reads a recording. */
	public EEMaster(String fileName) throws IOException {
		this.fileName = fileName;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Failed reading recording " + fileName, e);
		}
		File dir = new File(fileName).getAbsoluteFile().getParentFile();
		for (Element e : elements("screen"))
			screens.put(e.getAttribute("name"), new File(dir, e.getAttribute("file")).getCanonicalPath());
	}

	/** Writes the current screen of a session as a .ee capture file (the capture name and the flag are not stored). */
	public static void catchScreenAsEE(HostSession session, String fileName, String name, boolean flag) throws IOException {
		new EEScreen(session).write(fileName);
	}

	public static void createNewEEMFile(String fileName) throws IOException {
		Files.writeString(Path.of(fileName), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<recording/>\n");
	}

	public String getFileName() {
		return fileName;
	}

	private ArrayList<Element> elements(String tag) {
		ArrayList<Element> list = new ArrayList<>();
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	/** Name of the first screen to show: init, else the first screen; null for an empty recording. */
	String getInitialScreen() {
		String init = root.getAttribute("init");
		return !init.isEmpty() ? init : screens.isEmpty() ? null : screens.keySet().iterator().next();
	}

	int getDelay() {
		return number(root, "delay");
	}

	private static int number(Element e, String attr) {
		return e.getAttribute(attr).isEmpty() ? 0 : Integer.parseInt(e.getAttribute(attr));
	}

	/** The screen that the host key leads to from screen src with the given characters on it, or null. */
	String next(String src, int key, char[] chars, int width) {
		String keyName = KeyboardRemapper.getKeyName(key);
		for (Element e : elements("logic")) {
			String comp = e.getAttribute("comp");
			int p = number(e, "y") * width + number(e, "x");
			if (matches(e, "src", src) && matches(e, "key", keyName) && !e.getAttribute("dst").isEmpty() && (comp.isEmpty()
				|| p >= 0 && p + comp.length() <= chars.length && comp.equals(new String(chars, p, comp.length()))))
				return e.getAttribute("dst");
		}
		if (!Boolean.parseBoolean(root.getAttribute("simple")))
			return null;
		ArrayList<String> names = new ArrayList<>(screens.keySet());
		int i = names.indexOf(src);
		return i >= 0 && i + 1 < names.size() ? names.get(i + 1) : null;
	}

	private static boolean matches(Element e, String attr, String value) {
		return e.getAttribute(attr).isEmpty() || e.getAttribute(attr).equalsIgnoreCase(value);
	}

	/** Fills an editor's recording tree (children "logic" and "screens"; new children of their possible-children class). */
	public void load(PropCnr recording) throws IOException {
		PropCnr logic = recording.getProp("logic", PropCnr.class), screenList = recording.getProp("screens", PropCnr.class);
		logic.setString("init", root.getAttribute("init"));
		logic.setInt("delay", getDelay());
		logic.setBool("simple", Boolean.parseBoolean(root.getAttribute("simple")));
		for (String name : screens.keySet())
			addChild(screenList, Atom.get(name)).setString("file", screens.get(name));
		for (Element e : elements("logic")) {
			PropCnr item = addChild(logic, logic.createUniqueAtom(""));
			for (String attr : ITEM)
				if (attr.length() == 1)
					item.setInt(attr, number(e, attr));
				else
					item.setString(attr, e.getAttribute(attr));
		}
	}

	private static PropCnr addChild(PropCnr parent, Atom name) throws IOException {
		try {
			PropCnr child = (PropCnr) parent.getPossibleChildren()[0].getConstructor(Atom.class).newInstance(name);
			parent.addProp2(child);
			return child;
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	/** Writes an editor's recording tree (see load) as a recording file. */
	public static void save(PropCnr recording, String fileName) throws IOException {
		try (OutputStream out = new FileOutputStream(fileName)) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element) doc.appendChild(doc.createElement("recording"));
			PropCnr logic = recording.getProp("logic", PropCnr.class);
			root.setAttribute("init", logic.getString("init", ""));
			root.setAttribute("delay", Integer.toString(logic.getInt("delay")));
			root.setAttribute("simple", Boolean.toString(logic.getBool("simple")));
			Path dir = Path.of(fileName).toAbsolutePath().getParent();
			for (PropCnr screen : recording.getProp("screens", PropCnr.class).getProps(PropCnr.class)) {
				Element e = (Element) root.appendChild(doc.createElement("screen"));
				e.setAttribute("name", screen.getPropName());
				e.setAttribute("file", dir.relativize(Path.of(screen.getString("file", ""))).toString().replace('\\', '/'));
			}
			for (PropCnr item : logic.getProps(PropCnr.class)) {
				Element e = (Element) root.appendChild(doc.createElement("logic"));
				for (String attr : ITEM)
					e.setAttribute(attr, attr.length() == 1 ? Integer.toString(item.getInt(attr)) : item.getString(attr, ""));
			}
			XMLUtilities.saveXMLDocument(doc, out);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Failed writing recording " + fileName, e);
		}
	}
}
