// Replacement of the missing runtime library's XMLUtilities: writing DOM documents and the XML persistence of prop trees.
package com.galvedor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropXML;

public class XMLUtilities {
	/** Writes the document as indented UTF-8 XML. */
	public static void saveXMLDocument(Document doc, OutputStream out) throws IOException, TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
		t.transform(new DOMSource(doc), new StreamResult(out));
		out.flush();
	}

	/** Registers a schema resource (element name -> prop class) loaded with cl. */
	public static void registerSchema(String resourcePath, ClassLoader cl) {
		PropXML.registerSchema(resourcePath, cl);
	}

	public static Document createDocument(PropCnr root) {
		return PropXML.createDocument(root);
	}

	/** Reads a prop tree written by createDocument + saveXMLDocument. */
	public static PropCnr loadProps(InputStream in) throws IOException, PropException {
		return PropXML.loadProps(in);
	}
}
