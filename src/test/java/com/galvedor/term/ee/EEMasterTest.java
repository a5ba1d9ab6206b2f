/*
 * Writes a recording's screens and logic items to a new .eem file with EEMaster, reads them back
 * into a fresh RecordingProp, then asks the loaded master for the next screen. The file is created
 * empty first, so the first load finds no screens.
 */
package com.galvedor.term.ee;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.zaltenex.term.recording.prop.LogicItemProp;
import com.zaltenex.term.recording.prop.RecordingProp;
import com.zaltenex.term.recording.prop.RecordingScreenProp;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EEMasterTest {
	@TempDir
	Path dir;

	/** The recording editor's tree (as added by RecordingEditor) is written to the .eem and read back. */
	@Test
	void recordingTreeIsSavedAndReadBack() throws Exception {
		String eem = dir.resolve("r.eem").toString();
		EEMaster.createNewEEMFile(eem);
		RecordingProp recording = new RecordingProp(Atom.SYSTEM);
		new EEMaster(eem).load(recording);
		assertEquals(0, recording.getScreens().getPropCount());
		RecordingScreenProp screen = new RecordingScreenProp(Atom.get("Login"));
		// The path contains a subdirectory and a space, and it is read back as a canonical path.
		screen.setString("file", dir.resolve("sub/Capture 1.ee").toString());
		recording.getScreens().addProp2(screen);
		LogicItemProp item = new LogicItemProp(Atom.get("1"));
		item.setString("src", "Login");
		item.setString("key", "PF3");
		item.setInt("x", 2);
		item.setString("dst", "Login");
		recording.getLogic().addProp2(item);
		EEMaster.save(recording, eem);

		RecordingProp back = new RecordingProp(Atom.SYSTEM);
		EEMaster master = new EEMaster(eem);
		master.load(back);
		assertEquals(dir.resolve("sub/Capture 1.ee").toFile().getCanonicalPath(), back.getScreens().getProp("Login", PropCnr.class).getString("file"));
		LogicItemProp[] items = back.getLogic().getProps(LogicItemProp.class);
		assertEquals(1, items.length);
		assertEquals(2, items[0].getInt("x"));
		// Both calls pass an all-zero character screen of 80 by 24 with width 80. Only the first
		// key value leads from Login to a destination.
		assertEquals("Login", master.next("Login", 22, new char[80 * 24], 80));
		assertNull(master.next("Login", 3, new char[80 * 24], 80));
	}
}
