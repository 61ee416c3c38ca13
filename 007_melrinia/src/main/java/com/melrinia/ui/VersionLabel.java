/*
 * Shows an image label and paints a version string over it. The string is built from the major,
 * minor, patchlevel and build properties of a resource looked up relative to AppContext2.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class VersionLabel
   extends JLabel
{
   public VersionLabel(ImageHolder ima)
   {
      super(new ImageIcon(ima.getImage()));
   }
   public void paint(Graphics g)
   {
      super.paint(g);
      g.setColor(Color.black);
      String version = getVersion();
      if (version != null)
      {
      // Places the text roughly right-aligned by assuming 8 pixels per character. For example, a
      // width of 400 and a 14-character text give x = 288, and the text is drawn at baseline 230.
      int x = super.getWidth() - ("Версия " + version).length() * 8;
         g.drawString("Версия " + version, x, 230);
      }
   }
	
	public String getVersion() 
   {
		String version = null;
		try {
			Properties p = new Properties();
			p.load(AppContext2.class.getResourceAsStream("jscl.res"));
			String v1 = p.getProperty("major");
			String v2 = p.getProperty("minor");
			String v3 = p.getProperty("patchlevel");
			String v4 = p.getProperty("build");
			version = v1 + "." + v2 + "." + v3 + "." + v4;
		} catch(IOException e) {
			// version stays unknown
		}
		return version;
	}
}
