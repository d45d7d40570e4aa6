/*
 * Starts the application with a config file set to Russian and checks the chosen locale, a
 * translated text, a formatted message, and that formatted unit values parse back at their scale.
 */
package gui;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import core.Units;
import org.junit.Test;

public class LanguageTest {

	@Test
	public void configChoosesRussian() throws Exception {
		File config = new File("config.txt");
		// The config file exists only while main runs and is deleted even if main throws.
		Files.write(config.toPath(), "Language=ru\n".getBytes());
		try {
			TheApp.main(new String[0]);
		} finally {
			config.delete();
		}
		// An empty task run with invokeAndWait waits until tasks queued by main on the event
		// thread have run, before the frames are disposed.
		SwingUtilities.invokeAndWait(() -> { });
		for (Frame f : Frame.getFrames())
			f.dispose();
		assertEquals("ru", TheApp.locale.getLanguage());
		assertEquals("Справка", TheApp.translate("TabHelp"));
		assertTrue(TheApp.translateFormat("SchExOffRange3", "Vout", "0.1", "500").contains("500"));
		// unit texts read back at their scale
		assertEquals(100, Units.parseValue(Units.formatFrequency(100)), 0);
		assertEquals(4.7e-6, Units.parseValue(Units.formatInductanceSpaced(4.7e-6)), 1e-15);
	}
}
