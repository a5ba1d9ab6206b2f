// Replacement of the missing runtime library's IGProp: the interface view of a prop.
package com.galvedor.prop;

public interface IGProp<T> {
	Atom getPropAtom();
}
