/*
 * Static helpers that load an image or icon from the /img/ classpath folder by base name, adding
 * the .png suffix, plus a factory for six-column text fields and a message helper.
 */
package gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTextField;

final class
IconLoader
{
	static final BufferedImage
	loadImage(final String name)
	{
		try{

			// For a missing resource, getResource returns null and ImageIO.read rejects it with
			// IllegalArgumentException, so a missing file and an unreadable file both give null.
			return ImageIO.read( IconLoader.class.getResource("/img/" + name + ".png") );
		}
		catch( IllegalArgumentException|IOException e )
		{
			return null;
		}
	}
	
	/**
	 * Returns null, without throwing, when no such resource exists.
	 */
	static final Icon
	loadIcon(final String name)
	{
		final URL url = IconLoader.class.getResource("/img/" + name + ".png");
		
		if( url != null ){	return new ImageIcon(url);	}
		
		return null;
	}
	
	public static final JTextField
	newTextField()
	{
		return new JTextField(6);
	}
	

	public static final void
	showMessage(
		final JComponent reference,
		final String message
	){
		new InductanceFormatter(reference, message);
	}

}
