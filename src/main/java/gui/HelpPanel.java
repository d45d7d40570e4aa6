/*
 * Shows HTML help in a read-only pane under a language selector. Picking a language loads the page
 * for that language's code from the classpath. Activated links starting with # scroll within the
 * page, and other links open in the desktop browser. Listeners are registered before the initial
 * selection, so that selection loads the first page.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

final class
HelpPanel
extends JComponent
implements ActionListener, HyperlinkListener
{
	/**
	 * Row 1 of TheApp.languages holds the display names and row 0 holds the codes at the same
	 * indexes.
	 */
	private final JComboBox			languageBox = new JComboBox( TheApp.languages[1] );
	private final JEditorPane		helpPane    = new JEditorPane();
	
	public HelpPanel()
	{
		setLayout(new BorderLayout());
		
		helpPane.setEditorKit( new HTMLEditorKit() );
		// The pane must be non-editable, or HTML links raise no hyperlink events.
		helpPane.setEditable(false);
		
		{
		final JPanel panel = new JPanel();
		
		panel.add( new JLabel(TheApp.translate("HelpLblLang"), SwingConstants.RIGHT) );
		panel.add(languageBox);
		add(panel, BorderLayout.NORTH);
		}
		
		add( new JScrollPane(helpPane), BorderLayout.CENTER );
		
		
		// ----  add listeners
		
		languageBox.addActionListener(this);
		helpPane.addHyperlinkListener(this);
		
		
		// ----  set initial language
		
		final String initialLang  = TheApp.locale.getLanguage();
		final int    languageCount  = languageBox.getItemCount();
		
		// For example, locale language "de" selects the index whose row-0 code is "de", and return
		// skips the fallback.
		for( int i = 0; i < languageCount; ++i )
		{
			if( TheApp.languages[0][i].equals(initialLang) )
			{
				languageBox.setSelectedIndex(i);
				return;
			}
		}
		
		// If no code matches, the first language is used.
		languageBox.setSelectedIndex(0);
	}// constructor
	
	
	@Override
	public final void
	actionPerformed(final ActionEvent ev)
	{
		if( ev.getSource() == languageBox )
		{
			try{
				
				// Code "en" gives /res/help_en.htm; if loading fails, the previous page stays.
				helpPane.setPage( HelpPanel.class.getResource(
					"/res/help_" + TheApp.languages[0][languageBox.getSelectedIndex()] + ".htm"                          )
				);
			}
			catch( final IOException e ){	}
		}
	}
	
	
	@Override
	public final void
	hyperlinkUpdate(final HyperlinkEvent ev)
	{
		// Hover events are ignored.
		if(
			HyperlinkEvent.EventType.ACTIVATED != ev.getEventType()
		){	return;	}
		
		final String parameter = ev.getDescription();
		
		if( parameter == null ){	return;	}
		
		// "#intro" scrolls to the anchor "intro" without reloading.
		if( parameter.startsWith("#") ){	helpPane.scrollToReference(parameter.substring(1));	}
		
		else
		{
			final URL url = ev.getURL();
			
			if(  url != null  &&  Desktop.isDesktopSupported()  )
			{
				try{
				
					Desktop.getDesktop().browse( url.toURI() );
				}
				catch( IOException|URISyntaxException e ){	}
			}
		}
	}

}// class
