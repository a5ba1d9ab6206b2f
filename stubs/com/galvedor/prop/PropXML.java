// Replacement of the missing runtime library's XML persistence of prop trees (used by XMLUtilities): one element
// per prop, named by the registered schemas (element name -> class), with the prop's name in attribute "name".
package com.galvedor.prop;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.galvedor.ILog;

public final class PropXML {
	private static final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
	private static final Map<Class<?>, String> elements = new ConcurrentHashMap<>();

	private PropXML() {
	}

	static Document parse(InputStream in) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	/** Reads a schema resource: <schema><element name="..." class="..."/>...</schema>. */
	public static void registerSchema(String resourcePath, ClassLoader cl) {
		try (InputStream in = cl.getResourceAsStream(resourcePath)) {
			if (in == null)
				throw new IOException("Schema not found: " + resourcePath);
			for (Node n = parse(in).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Element e = (Element) n;
					try {
						Class<?> cls = Class.forName(e.getAttribute("class"), false, cl);
						classes.put(e.getAttribute("name"), cls);
						elements.put(cls, e.getAttribute("name"));
					} catch (ClassNotFoundException | LinkageError x) {
						ILog.SEVERE(PropXML.class, "Schema " + resourcePath + ": no class for <" + e.getAttribute("name") + ">", x);
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Bad schema " + resourcePath, e);
		}
	}

	public static Document createDocument(PropCnr root) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, root));
			return doc;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Classes without an element of their own are written as their nearest registered superclass. */
	private static Element toElement(Document doc, GProp<?> prop) {
		Class<?> c = prop.getClass();
		while (!elements.containsKey(c))
			if ((c = c.getSuperclass()) == null)
				throw new IllegalArgumentException("No schema element for " + prop.getClass().getName());
		Element e = doc.createElement(elements.get(c));
		if (prop.atom != null)
			e.setAttribute("name", prop.getPropName());
		if (prop instanceof PropCnr) {
			for (GProp<?> child : ((PropCnr) prop).getProps())
				if (child instanceof PropCnr || child.value != null)
					e.appendChild(toElement(doc, child));
		} else
			e.setTextContent(prop.encode());
		return e;
	}

	public static PropCnr loadProps(InputStream in) throws IOException, PropException {
		GProp<?> root = fromElement(parse(in).getDocumentElement());
		if (!(root instanceof PropCnr))
			throw new PropException("Not a container: " + root.getPropName());
		return (PropCnr) root;
	}

	/**
	 * Builds the prop by its (Atom) or no-arg constructor (a container thus gets its predefined children), loads the
	 * children, each replacing a predefined child of the same name, then calls getPredefinedProps().
	 */
	private static GProp<?> fromElement(Element e) throws PropException {
		Class<?> cls = classes.get(e.getTagName());
		if (cls == null)
			throw new PropException("Unknown element <" + e.getTagName() + ">");
		Atom atom = e.hasAttribute("name") ? Atom.get(e.getAttribute("name")) : null;
		GProp<?> prop;
		try {
			try {
				prop = (GProp<?>) cls.getConstructor(Atom.class).newInstance(atom);
			} catch (NoSuchMethodException x) {
				prop = (GProp<?>) cls.getConstructor().newInstance();
				prop.atom = atom;
			}
		} catch (ReflectiveOperationException | RuntimeException x) {
			throw new PropException("Can't create " + cls.getName(), x);
		}
		if (prop instanceof PropCnr) {
			PropCnr cnr = (PropCnr) prop;
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					cnr.setProp(fromElement((Element) n));
			cnr.getPredefinedProps();
		} else {
			try {
				prop.decode(e.getTextContent());
			} catch (IllegalArgumentException x) {
				throw new PropException("Bad value of " + atom, x);
			}
		}
		return prop;
	}
}
