// Replacement of the missing IDE framework's ICreateVSField: what CreateVSFieldAction asks of an editor (its VirtualSpace, the parts to connect, the linking).
package com.zaltenex.vs;

import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VirtualSpace;

import org.eclipse.swt.widgets.Shell;

public interface ICreateVSField {
	VirtualSpace getVirtualSpace();

	/** The parts that have no VirtualSpace field yet, each with the field it is to get. */
	VSConnection[] getConnections();

	/** Links each part to its (existing) VirtualSpace field. */
	void createConnections(Shell shell, VSConnection[] connections, IPropUndoRedo undoRedo) throws PropException;
}
