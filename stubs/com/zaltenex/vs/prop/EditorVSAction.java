// Replacement of the missing IDE framework's EditorVSAction: an action of an EditorVirtualSpace; its tree node shows the action's actors.
package com.zaltenex.vs.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSAction;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

public class EditorVSAction extends VSAction implements IPropDesigner {
	private final DesignerProp designer = new DesignerProp(this) {
		@Override
		public Object[] getCNChildren(int level) {
			ArrayList<Object> list = new ArrayList<>();
			for (GProp<?> p : getActionActors().getProps())
				if (p instanceof IPropDesigner)
					list.add(((IPropDesigner) p).getDesigner());
			return list.toArray();
		}

		@Override
		public Image getCNImage(int column) {
			return ApplicationUI.getInstance().imageAction;
		}
	};

	public EditorVSAction() {
	}

	public EditorVSAction(Atom name) {
		super(name);
	}

	@Override
	public DesignerProp getDesigner() {
		return designer;
	}
}
