// Replacement of the missing IDE framework's PropertyEditorSetup: an editor's resource bundle (attribute labels, types, editors)
// and the class loader that finds the attribute lists (IPropCnrEditorProperties) of its prop classes.
package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.osgi.framework.BundleContext;

/**
 * Bundle keys, for an attribute whose key is k (the attribute name, or the name after '=' in the attribute list):
 * <pre>
 * k            label of the row
 * k.descr      description (tooltip and status line)
 * k.type       int | bool | text | choice | readonly (default: from the existing prop, else text)
 * k.values     choice labels, '|'-separated; the value stored is the index (int)
 * k.editor     class name of a BaseEditor that edits the row instead
 * k.validator  class name of an IEntryValidator, then its keys, space-separated
 * </pre>
 * The attribute list of a prop class P is found in the same package through the class loader, first match:
 * {@code P0}, the nested {@code P.Setup}, for a nested P = {@code Outer.Inner} the class {@code Outer.Setup}, then
 * {@code E} + the name of P without a leading "Editor" and a trailing "Prop", also with its leading words dropped one by one
 * (EditorScreenFieldProp: EScreenField; CaptureFieldProp: ECaptureField, then EField; LogicProp: ELogic);
 * then the same for the superclasses of P.
 */
public class PropertyEditorSetup {
	private final ResourceBundle bundle;
	private final ClassLoader classLoader;
	private final Map<Class<?>, IPropCnrEditorProperties> found = new HashMap<>();

	public PropertyEditorSetup(ResourceBundle bundle, ClassLoader classLoader) {
		this.bundle = bundle;
		this.classLoader = classLoader;
	}

	/** Classes are loaded through the class loader, which already is the bundle's. */
	public void assignBundleContext(BundleContext context) {
	}

	/** The bundle's text for key, or null. */
	public String getString(String key) {
		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException e) {
			return null;
		}
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, classLoader);
	}

	/** The attribute list of prop, or null when its class has none. */
	public synchronized PropCnrEditorProperties getEditProperties(PropCnr prop) {
		IPropCnrEditorProperties p = found.computeIfAbsent(prop.getClass(), this::find);
		return p == null ? null : p.getEditProperties(prop);
	}

	private IPropCnrEditorProperties find(Class<?> c) {
		Class<?> e = findEditProperties(c);
		try {
			return e == null ? null : (IPropCnrEditorProperties) e.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot create " + e.getName(), ex);
		}
	}

	/** The IPropCnrEditorProperties class of prop class c by the naming rule, or null. */
	Class<?> findEditProperties(Class<?> c) {
		for (; c != null && c != PropCnr.class; c = c.getSuperclass())
			for (String name : candidates(c))
				try {
					Class<?> e = Class.forName(name, false, classLoader);
					if (IPropCnrEditorProperties.class.isAssignableFrom(e))
						return e;
				}
				catch (ClassNotFoundException ex) {
				}
		return null;
	}

	private static List<String> candidates(Class<?> c) {
		String full = c.getName();
		List<String> list = new ArrayList<>();
		list.add(full + "0");
		list.add(full + "$Setup");
		int nest = full.lastIndexOf('$');
		if (nest > 0)
			list.add(full.substring(0, nest) + "$Setup");
		String pkg = full.substring(0, full.lastIndexOf('.') + 1);
		String name = c.getSimpleName().replaceFirst("^Editor", "").replaceFirst("Prop$", "");
		for (int i = 0; i < name.length(); i++)
			if (Character.isUpperCase(name.charAt(i)))
				list.add(pkg + "E" + name.substring(i));
		return list;
	}
}
