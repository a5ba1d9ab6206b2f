// Replacement of the missing IDE framework's EditorVirtualSpace: a VirtualSpace in a ".vs" file of a module folder, with fields and
// actions as children. Stand-in for the framework's VirtualSpace editor: it saves its file and verifies itself when it or the module changes.
package com.zaltenex.vs.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.ApplicationUI;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.vs.ReferenceProp;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Image;

public class EditorVirtualSpace extends VirtualSpace implements IPropDesigner {
	public static final String FILE_EXTENSION = ".vs";

	private final DesignerProp designer = new DesignerProp(this) {
		@Override
		public Image getCNImage(int column) {
			return ApplicationUI.getInstance().imageVirtualSpace;
		}
	};
	/** The container this VirtualSpace listens to (the module folder), once verified there. */
	private PropCnr watched;
	private final EventListener watcher = this::onModuleEvent;
	private final Job saveJob = Job.create("Save VirtualSpace", monitor -> {
		save();
	});

	public EditorVirtualSpace() {
	}

	public EditorVirtualSpace(Atom name) {
		super(name);
	}

	@Override
	public DesignerProp getDesigner() {
		return designer;
	}

	/** After a load: verified once it sits in its module folder (which also starts watching the module). */
	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();
		PropHelper.queueVerify(this);
	}

	/** The participants listed in the file and the props whose VirtualSpace link names this VirtualSpace. */
	@Override
	public Collection<GProp<?>> getParticipantsHolder() {
		Collection<GProp<?>> list = super.getParticipantsHolder();
		for (VSParticipant link : top().getAllProps(VSParticipant.class, true))
			if (link.getVirtualSpace() == this && !list.contains(link.getParent()))
				list.add(link.getParent());
		return list;
	}

	private PropCnr top() {
		PropCnr top = this;
		while (top.getParent() != null)
			top = top.getParent();
		return top;
	}

	/** The field named name, or null. */
	public EditorVSField getField(String name) {
		return getProp(name, EditorVSField.class);
	}

	/** The ".vs" file holding this VirtualSpace, null if it is in none. */
	public IFile getFile() {
		return getParent() instanceof ModuleFolderPropCnr.FileNode ? ((ModuleFolderPropCnr.FileNode) getParent()).getFile() : null;
	}

	@Override
	public boolean verify(PropVerification pv) {
		PropCnr top = top();
		if (watched != top && getFile() != null) {
			if (watched != null)
				watched.removePropListener(watcher);
			(watched = top).addPropListener(watcher);
			for (ReferenceProp link : top.getAllProps(ReferenceProp.class, true)) // links into it, after a reload, are verified again
				if (link.getReference() != null && (link.getReference() + ".").startsWith(getReferencePropName() + "."))
					PropHelper.queueVerify(dataRoot(link));
		}
		return super.verify(pv);
	}

	private static PropCnr dataRoot(GProp<?> p) {
		PropCnr root = p.getParent();
		while (root.getParent() != null && !(root.getParent() instanceof ModuleFolderPropCnr.FileNode))
			root = root.getParent();
		return root;
	}

	/** Any change in the module may change the verification; changes of this VirtualSpace are also saved. */
	private void onModuleEvent(GEvent e) {
		int id = e.getEventID();
		if (isDisposed() || getFile() == null) {
			for (ReferenceProp link : watched.getAllProps(ReferenceProp.class, true)) // links into it may now name nothing
				PropHelper.queueVerify(dataRoot(link));
			watched.removePropListener(watcher);
			watched = null;
			return;
		}
		if (id == GEvent.PROP_ERROR || id == GEvent.VERIFY_STATE || id == GEvent.VERIFIED)
			return;
		for (GProp<?> p = e.getSource(); p != null; p = p.getParent())
			if (p == this) {
				saveJob.schedule(200);
				break;
			}
		PropHelper.queueVerify(this);
	}

	/** Writes the tree to its file unless the file holds it already. */
	void save() {
		IFile file = getFile();
		if (file == null)
			return;
		try {
			byte[] data = Activator.createInputData(this);
			try (InputStream in = file.getContents(true)) {
				if (Arrays.equals(in.readAllBytes(), data))
					return;
			}
			file.setContents(new ByteArrayInputStream(data), IResource.FORCE | IResource.KEEP_HISTORY, null);
		}
		catch (Exception e) {
			ILog.SEVERE(EditorVirtualSpace.class, "Failed saving VirtualSpace " + file.getFullPath(), e);
		}
	}
}
