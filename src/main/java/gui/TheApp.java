package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import drawing.SchematicShape;

/**
 * <p>The main application.</p>
 */
public final class TheApp extends JFrame implements WindowListener
{
/////////////
// constants
//////////////////////////////////////////////////////////////////

	// note: ordering in the collection should
	// correspond with ordering in the languages array
	final static String[][]
		languages =
		{
				// local file codes
				{"en", "ru"},
				// associated language names (local)
				{"English", "Русский" }
		};

/////////////////
// global resources
//////////////////////////////////////////////////////////////////

	// translated strings for main app
	private final static Properties
		strings = new Properties();

	/** language environment */
	static Locale
		locale = Locale.getDefault();

////////////////
// static fields
////////////////////////////////////////////////////////////////

	private static String
		theme = "HoloLight";

///////////
// methods
///////////////////////////////////////////////////////////

	/**
	 * Load a Swing UI dictionary file for the given
	 * language and put its entries into the UIManager.
	 *
	 * @param file the name of the dictionary group
	 * @param locale the language code
	 */
	private static void loadUiStrings(final String file, final String locale)
	{
		// Declared outside the try so finally can close it on every path.
		InputStreamReader isr = null;

		try
		{
			// E.g. file "FileChooser" and locale "ru" read "/res/FileChooser_ru.txt" from the
			// classpath.
			final InputStream
				i = TheApp.class.getResourceAsStream("/res/"+file+"_"+locale+".txt");

			// no dictionary for this language; keep Swing's defaults
			if (i == null) return;

			// read input from UI file
			isr = new InputStreamReader(i, "UTF-8");
			final Properties p = new Properties();
			p.load(isr);

			// update swing UI's properties,
			// so that they display correctly
			for (Iterator j = p.keySet().iterator();
					 j.hasNext(); )
			{
				final Object key = j.next();
				// UIManager.put values take precedence over look-and-feel defaults and survive the
				// later setLookAndFeel call in main.
				UIManager.put((String) key, p.getProperty((String) key));
			}
		}
		// UTF-8 is always supported, so this
		// exception should never be thrown
		catch(final UnsupportedEncodingException ex)
		{

		}
		// ignore a dictionary that cannot be read
		catch (final IOException e)
		{
		}
		finally
		{
			if (isr != null)
				try { isr.close(); }
				catch (final IOException e)
				{
					// don't really care at this point
				}
		}
	}

	/**
	 * Retrieve a translated string.
	 *
	 * @param token the lookup key that is used to find
	 * the localized string
	 *
	 * @return the localized string associated with the input token
	 */
	public static String translate(final String token)
	{
		// A missing key returns the key itself, so untranslated text shows its token.
		return strings.getProperty(token, token);
	}

	/**
	 * Retrieve a localized string, formatted with additional information,
	 * at the placeholder position, within the source string.
	 *
	 * @param key the lookup key that is used to find
	 * the translation string
	 *
	 * @return the localized string
	 *
	 * @see #translate(String)
	 */
	public static String translateFormat(final String key, final Object... args)
	{
		// Same fallback: an unknown key is used as the pattern.
		String value = strings.getProperty(key, key);

		// 0 format arguments, return input;
		// no point in translating...
		if (args.length == 0) return value;

		// Only {0} to {3} are detected. "Saved {0} files" goes to MessageFormat, while "Saved %d
		// files" or a string using only {4} goes to String.format.
		try
		{
			// use MessageFormat when the string has
			// {0} to {3} style placeholders
			if (value.indexOf("{0") >= 0 || value.indexOf("{1") >= 0 ||
					value.indexOf("{2") >= 0 || value.indexOf("{3") >= 0)
			{
				value = MessageFormat.format(value, args);
			}
			// assume old-style String.format() style
			else
			{
				value = String.format(value, args);
			}
		}
		// Java string format not matching input pattern.
		// Simply return the unformatted string.
		catch(final Exception e) {}
		// On any formatting error the translated pattern is returned without its arguments.
		return value;
	}

	/**
	 * Log an exception and show it in an error dialog;
	 * exits when the user answers no.
	 *
	 * @param t the exception thrown
	 */
	public final static void showError(final Throwable t)
	{
		// Answering No exits with status 1; Yes or closing the dialog returns, and the program
		// continues.
		System.err.println(t.getMessage());
		t.printStackTrace();

		JTextArea ta = new JTextArea(t.toString());
		ta.append("\n");
		ta.setFont(new Font("Dialog", Font.PLAIN, 12));

		// Only the throwable's own frames are listed, each indented four spaces; its causes are
		// not.
		for (StackTraceElement ste : t.getStackTrace())
		{
			ta.append("    ");
			ta.append(ste.toString());
			ta.append("\n");
		}

		JScrollPane scroll = new JScrollPane(ta);
		scroll.setPreferredSize(new Dimension(640, 320));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(translate("LogMsgError"), JLabel.CENTER), BorderLayout.PAGE_START);
		panel.add(scroll, BorderLayout.CENTER);
		if (JOptionPane.showConfirmDialog(null, panel,
				translate("TitleError"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.NO_OPTION) System.exit(1);
	}

///////////////
// initialize!
/////////////////////////////////////////////////////////

	TheApp()
	{
		// translate returns "AppName" itself if no dictionary was loaded.
		setName(TheApp.translate("AppName"));
		setTitle(TheApp.translate("AppName"));
		setIconImage(IconLoader.loadImage("ico"));

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(this);

		// initialize all UI components
		getContentPane().add(new MainPanel(), BorderLayout.CENTER);

		// preferred and minimum size
		setPreferredSize(new Dimension(800, 600));
		setMinimumSize(new Dimension(800, 480));

		// set window visible
		pack();
		// Must follow pack, since centring uses the packed size.
		setLocationRelativeTo(null);	// centers the frame
		setResizable(true);
		setVisible(true);
	}

///////////////
// application
////////////////////////////////////////////////////////////

	// window events
	public final void windowOpened(final WindowEvent e)
	{
	}

	public final void windowClosing(final WindowEvent e)
	{
		// windowClosing runs before the EXIT_ON_CLOSE handling, so System.exit(0) here ends the
		// program first.
		setVisible(false);
		dispose();
		System.exit(0);
	}

	public final void windowClosed(final WindowEvent e) {}
	public final void windowIconified(final WindowEvent e) {}
	public final void windowDeiconified(final WindowEvent e) {}
	public final void windowActivated(final WindowEvent e) {}
	public final void windowDeactivated(final WindowEvent e) {}

/////////////////
// start the app
//////////////////////////////////////////////////////////////

	public static void main(final String[] args)
	{
		// nothing to show in a headless environment
		if (GraphicsEnvironment.isHeadless()) return;

		// load application configuration settings from
		// a file on disk, but don't panic when config file
		// is missing
		final Properties config = new Properties();
		InputStreamReader isr = null;

		try
		{
			// The path is relative to the working directory. A missing or unreadable file leaves
			// config empty, so Language defaults to "en".
			isr = new InputStreamReader(new FileInputStream("config.txt"), "UTF-8");
			config.load(isr);
		}
		catch (final IOException ex)
		{
			// no matter...
		}
		finally
		{
			if (isr != null)
			{
				try { isr.close(); }
				catch (final IOException ex)
				{
					// silently do nothing
				}
			}
		}

		final String language =
				config.getProperty("Language", "en");

		isr = null;
		try
		{
			// An unknown language gives a null stream, and the reader constructor then throws
			// NullPointerException, which is handled below by falling back to English.
			isr = new InputStreamReader(TheApp.class.getResourceAsStream("/res/"+language+".txt"), "UTF-8");
			strings.load(isr);

			// locale changes only after the dictionary has loaded.
			locale = new Locale(language);
		}
		catch(final UnsupportedEncodingException ex)
		{
			// UTF-8 is always supported, so this
			// exception should never be thrown
		}
		catch(final IOException | NullPointerException ex)
		{
			// Closed here because isr is reused for the English dictionary; the finally block
			// closes that one.
			if (isr != null)
				try { isr.close(); }
				catch (final IOException exi)
				{
					// silently do nothing
				}

			// fall back to English
			try
			{
				// read translation language dictionary file
				isr = new InputStreamReader(
						TheApp.class.getResourceAsStream(
								"/res/en.txt"), "UTF-8");
				strings.load(isr);

				locale = new Locale("en");
			}
			catch (final UnsupportedEncodingException ex0)
			{
				// UTF-8 is always supported, so this
				// exception should never be thrown
			}
			catch (final IOException ex0)
			{
				// silently do nothing
			}
		}
		// e.g. a malformed language file
		catch(final Exception ex)
		{
		}
		finally
		{
			// Closes whichever reader is current, the configured one or the English one.
			if (isr != null)
			{
				try { isr.close(); }
				catch (final IOException ex)
				{
					// silently do nothing
				}
			}
		}

		// load UI dictionary file for JFileChooser
		loadUiStrings("FileChooser", language);
		// load UI dictionary file for JOptionPane
		loadUiStrings("OptionPane", language);

		// set to configured scheme
		SchematicShape.applyTheme(theme);
		// Runs after the UI dictionaries are put, and those entries persist across the
		// look-and-feel change.
		try
		{
			// use the system look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{
			// keep the default look and feel
		}

		// AppStarter runs on the event dispatch thread, after the strings, UI dictionaries, theme
		// and look and feel are set.
		SwingUtilities.invokeLater(new AppStarter());
	}
}
