package com.melrinia.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class CopyrightLabel extends JLabel{

    private Font font;


    public CopyrightLabel(com.melrinia.awtx.ImageLoader l){
        super(new ImageIcon(l.getImage()));
        this.font = new Font(AppConfig.getCurrent().getFontName(), Font.PLAIN, 12);
    }

    public void paint(Graphics g){
         super.paint(g);
         g.setColor(Color.black);

         // The incoming font is saved and restored after drawing, so later painting with this
         // Graphics is unaffected.
         Font f = g.getFont();
         g.setFont(font);
         // The year is read from Calendar on every paint, not cached.
         g.drawString("\u00A9 "+Calendar.getInstance().get(Calendar.YEAR)+" Образец Лтд. Все права защищены.", 14, 256);
         g.drawString("http://vendor.example", 323, 256);
         String version = null;
         if((version = getVersion()) != null){
           g.setFont(font.deriveFont(Font.BOLD));
           g.drawString("Версия "+version, 325, 230);
         }
         g.setFont(f);
   }

   /**
    * Reads version.properties relative to the LoaderApplet class and joins major, minor,
    * patchlevel and build with dots; if the resource is absent the properties stay empty and a
    * string is still built, so null comes back only on a read error.
    */
   public String getVersion(){
       try{
          Properties p = new Properties();
          java.io.InputStream in = com.melrinia.harver.LoaderApplet.class.getResourceAsStream("version.properties");
          if(in != null){
             p.load(in);
          }
          return p.getProperty("major")+"."+p.getProperty("minor")+"."+
                 p.getProperty("patchlevel")+"."+p.getProperty("build");
       }catch(IOException e){
          return null;
       }
   }
}
