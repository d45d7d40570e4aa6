/*
 * Checks that picking the second language in the help panel's combo box loads the matching help
 * page.
 */
package gui;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.Test;

public class HelpPanelTest {

	// the page loads in the background
	private static void awaitPage(JEditorPane page, String name) throws InterruptedException {
		// Polls every 50 ms until the page URL ends with name. The test timeout ends the wait if
		// it never does.
		while (page.getPage() == null || !page.getPage().toString().endsWith(name))
			Thread.sleep(50);
	}

	@Test(timeout = 10000)
	public void languageBoxPicksHelpPage() throws InterruptedException {
		HelpPanel help = new HelpPanel();
		JEditorPane page = (JEditorPane) ((JScrollPane) help.getComponent(1)).getViewport().getView();
		awaitPage(page, "/res/help_en.htm");
		((JComboBox) ((JPanel) help.getComponent(0)).getComponent(1)).setSelectedIndex(1);
		awaitPage(page, "/res/help_ru.htm");
	}
}
