/*
 * Checks that a FolderNode's props are the screens inside its file nodes, not the file nodes
 * themselves, using resources built as dynamic proxies.
 */
package com.zaltenex.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.zaltenex.term.prop.EditorScreenProp;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class ModuleFolderPropCnrTest {
	static <R extends IResource> R resource(Class<R> type, String path) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(proxy, method, args) -> method.getName().equals("getName") ? new Path(path).lastSegment() : new Path(path)));
	}

	/** TerminalModelPropertyPage finds a folder's screens among its children (the pop-up recognition guard). */
	@Test
	void aFolderShowsItsDataFilesAsTheirScreens() {
		ModuleFolderPropCnr.FolderNode folder = new ModuleFolderPropCnr.FolderNode(resource(IFolder.class, "/M/Screens/Sub"));
		ModuleFolderPropCnr.FileNode file = new ModuleFolderPropCnr.FileNode(resource(IFile.class, "/M/Screens/Sub/Popup.iiziScreen"));
		EditorScreenProp screen = new EditorScreenProp(Atom.DATA_CONTAINER);
		folder.addProp2(file);
		file.addProp2(screen);
		// The screen sits under the file, yet the folder lists it directly.
		assertArrayEquals(new GProp<?>[] { screen }, folder.getProps());
	}
}
