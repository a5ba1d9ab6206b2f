// Replacement of the missing IDE framework's module folder container: the shared, live prop tree of a module folder (a node per
// sub-folder and per data file, the file's data root below it), loaded with the XML codec and kept in step with the workspace.
package com.zaltenex.project;

import com.galvedor.ILog;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.zaltenex.Activator;
import com.zaltenex.vs.prop.EditorVirtualSpace;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;

public class ModuleFolderPropCnr extends PropCnr {
	private static final Map<IFile, FileNode> files = new ConcurrentHashMap<IFile, FileNode>();
	private final ModuleFolder moduleFolder;

	/** A sub-folder of the module folder. */
	public static class FolderNode extends PropCnr {
		FolderNode(IFolder folder) {
			super(Atom.get(folder.getName()));
		}

		@Override
		public GProp<?>[] getProps() {
			return dataView(super.getProps());
		}

		@Override
		public boolean isPropFolder() {
			return true;
		}
	}

	/** A data file of the module folder, named by the file; its only child is the file's data root. */
	public static class FileNode extends PropCnr {
		private final IFile file;

		FileNode(IFile file) {
			super(Atom.get(file.getFullPath().removeFileExtension().lastSegment()));
			this.file = file;
		}

		@Override
		public boolean isPropFolder() {
			return true;
		}

		public IFile getFile() {
			return file;
		}

		public PropCnr getData() {
			GProp<?>[] props = getProps();
			return props.length > 0 ? (PropCnr) props[0] : null;
		}
	}

	ModuleFolderPropCnr(ModuleFolder moduleFolder) {
		super(Atom.get(moduleFolder.getFolder().getName()));
		this.moduleFolder = moduleFolder;
		scan(this, moduleFolder.getFolder());
	}

	@Override
	public boolean isPropRoot() {
		return true;
	}

	/** Callers see a folder's data files as their data roots (a screen is a child of its folder); the file nodes stay inside. */
	@Override
	public GProp<?>[] getProps() {
		return dataView(super.getProps());
	}

	private static GProp<?>[] dataView(GProp<?>[] props) {
		for (int i = 0; i < props.length; i++) {
			if (props[i] instanceof FileNode && ((FileNode) props[i]).getData() != null) {
				props[i] = ((FileNode) props[i]).getData();
			}
		}
		return props;
	}

	/** The data roots sit below their file nodes, so all of them count as this folder's own props. */
	@Override
	public <P> P[] getAllProps(Class<P> cls, boolean recursive) {
		return super.getAllProps(cls, true);
	}

	/** The shared data root of a data file in a module folder (the one the editors edit), or null. */
	public static PropCnr getDataRoot(IFile file) {
		FileNode node = files.get(file);
		ModuleModel model = node == null ? ProjectManager.getInstance().getModuleModel(file.getProject()) : null;
		ModuleFolder mf = model != null ? model.findModuleFolder(file) : null;
		if (mf != null && file.exists()) {
			mf.getContainer().add(file);
			node = files.get(file);
		}
		return node != null ? node.getData() : null;
	}

	/** The data root below a file node, or null if the prop is none. */
	public static PropCnr getDataRoot(PropCnr node) {
		return node instanceof FileNode ? ((FileNode) node).getData() : null;
	}

	private void scan(PropCnr parent, IContainer container) {
		try {
			for (IResource r : container.members()) {
				add(parent, r);
			}
		}
		catch (CoreException e) {
			ILog.WARNING(ModuleFolderPropCnr.class, "Failed reading folder " + container.getFullPath(), e);
		}
	}

	private synchronized void add(IResource r) {
		PropCnr parent = find(r.getParent());
		if (parent != null && find(r) == null) {
			add(parent, r);
		}
	}

	private void add(PropCnr parent, IResource r) {
		if (r instanceof IFolder) {
			FolderNode node = new FolderNode((IFolder) r);
			parent.addProp2(node);
			scan(node, (IFolder) r);
		} else if (r instanceof IFile && (r.getName().endsWith(moduleFolder.getDescriptor().getFileExtension())
				|| r.getName().endsWith(EditorVirtualSpace.FILE_EXTENSION))) { // VirtualSpace files too
			PropCnr data = load((IFile) r);
			if (data != null) {
				FileNode node = new FileNode((IFile) r);
				files.put(node.file, node);
				parent.addProp2(node);
				node.addProp2(data);
			}
		}
	}

	private static PropCnr load(IFile file) {
		try (InputStream in = file.getContents(true)) {
			return XMLUtilities.loadProps(in);
		}
		catch (Exception e) {
			ILog.WARNING(ModuleFolderPropCnr.class, "Failed loading " + file.getFullPath(), e);
			return null;
		}
	}

	private PropCnr find(IResource r) {
		IFolder root = moduleFolder.getFolder();
		if (r.equals(root)) {
			return this;
		}
		if (!root.getFullPath().isPrefixOf(r.getFullPath())) {
			return null;
		}
		if (r instanceof IFile) {
			return files.get(r);
		}
		PropCnr parent = find(r.getParent());
		return parent != null ? parent.getProp(r.getName(), FolderNode.class) : null;
	}

	/** Data roots are removed first, so that listeners see each one go. */
	private void remove(PropCnr node) {
		for (GProp<?> child : node.getProps()) {
			GProp<?> n = child.getParent() instanceof FileNode && child.getParent() != node ? child.getParent() : child;
			if (n instanceof FolderNode || n instanceof FileNode) {
				remove((PropCnr) n);
			}
		}
		if (node instanceof FileNode) {
			FileNode fn = (FileNode) node;
			files.remove(fn.file, fn);
			if (fn.getData() != null) {
				fn.removeProp2(fn.getData());
			}
		}
		if (node != this) {
			node.getParent().removeProp2(node);
		}
	}

	synchronized void clear() {
		remove(this);
	}

	synchronized void processDelta(IResourceDelta delta) {
		for (IResourceDelta d : delta.getAffectedChildren()) {
			PropCnr node = find(d.getResource());
			if (d.getKind() == IResourceDelta.ADDED || node == null && d.getResource() instanceof IFile) {
				add(d.getResource());
			} else if (d.getKind() == IResourceDelta.REMOVED && node != null) {
				remove(node);
			} else if (node instanceof FileNode && (d.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0) {
				reload((FileNode) node);
			} else if (node instanceof FolderNode) {
				processDelta(d);
			}
		}
	}

	/** Replaces the data root after a change made outside the editors (an editor's own save writes what the tree holds). */
	private void reload(FileNode node) {
		PropCnr old = node.getData();
		try (InputStream in = node.file.getContents(true)) {
			if (old != null && Arrays.equals(in.readAllBytes(), Activator.createInputData(old))) {
				return;
			}
		}
		catch (Exception e) {
			ILog.WARNING(ModuleFolderPropCnr.class, "Failed comparing " + node.file.getFullPath(), e);
		}
		PropCnr data = load(node.file);
		if (data != null) {
			if (old != null) {
				node.removeProp2(old);
			}
			node.addProp2(data);
		}
	}
}
