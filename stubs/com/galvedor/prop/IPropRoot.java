// Replacement of the missing runtime library's IPropRoot: a tree root that references name as "<rootName>:path".
package com.galvedor.prop;

public interface IPropRoot {
	boolean isPropRoot();

	PropMgr getPropRootPropMgr();

	boolean isPropReferenceTreeValid();

	/** The prefix of references into this root, e.g. "$*TerminalSessions:". */
	String getRootName(GProp<?> targetProp);

	PropCnr getRootFromName(GProp<?> contextProp, String propRootName);
}
