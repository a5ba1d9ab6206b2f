// Replacement of the missing IDE framework's PropCnrEditorProperties: the parsed attribute list of a prop class for the PropertyEditor.
package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Entries are Atoms or Strings: "$" is the row of the prop's own name; "name" an attribute (child prop) name;
 * "$name" a system attribute, shown read-only unless its key has an editor or a validator; "%name" an extends
 * reference (IExtendsSelection); "name=key" reads the labels under key; a TAB then options, e.g. "multi:0".
 */
public class PropCnrEditorProperties {
	/** One row: attribute name, bundle key, kind ('$' own name, 's' system, '%' extends, 'a' attribute) and options. */
	public static class Attribute {
		public final String name, key, options;
		public final char kind;

		Attribute(String name, String key, char kind, String options) {
			this.name = name;
			this.key = key;
			this.kind = kind;
			this.options = options;
		}

		/** The value of option o ("multi:0": "0"), or null. */
		public String option(String o) {
			for (String s : options.split(","))
				if (s.startsWith(o + ":"))
					return s.substring(o.length() + 1);
			return null;
		}
	}

	private final PropertyEditorSetup setup;
	private final List<Attribute> attributes = new ArrayList<>();

	public PropCnrEditorProperties(PropertyEditorSetup setup, Object[] attributes) {
		this.setup = setup;
		for (Object o : attributes)
			this.attributes.add(parse(o.toString()));
	}

	static Attribute parse(String spec) {
		String options = "";
		int tab = spec.indexOf('\t');
		if (tab >= 0) {
			options = spec.substring(tab + 1);
			spec = spec.substring(0, tab);
		}
		if (spec.equals("$"))
			return new Attribute("$", "name", '$', options);
		char kind = 'a';
		if (spec.charAt(0) == '$' || spec.charAt(0) == '%') {
			kind = spec.charAt(0) == '$' ? 's' : '%';
			spec = spec.substring(1);
		}
		int eq = spec.indexOf('=');
		String name = eq < 0 ? spec : spec.substring(0, eq);
		return new Attribute(name, eq < 0 ? name : spec.substring(eq + 1), kind, options);
	}

	public PropertyEditorSetup getSetup() {
		return setup;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/** What the PropertyEditor shows when there are no attributes; null for nothing. */
	public String getEmptySettingsMessage(PropCnr propCnr) {
		return null;
	}

	public Image getEmptySettingsImage(PropCnr propCnr) {
		return null;
	}
}
