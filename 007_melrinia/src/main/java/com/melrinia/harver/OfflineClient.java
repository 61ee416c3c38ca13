package com.melrinia.harver;

import com.melrinia.security.SecuritySetup;
import com.melrinia.ui.ContentParser;
import com.melrinia.ui.ThesaurusManager;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.AppContext2;
import com.melrinia.util.MelriniaLookAndFeel;
import com.melrinia.ui.RecordSet;
import com.melrinia.service.ObjectContent;

import java.awt.event.AWTEventListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.swing.UIManager;

public class OfflineClient 
{
	private static final String[] MODULES = { "core", "thesaurus", "context", "login-pane", "print" };
	static volatile long lastActivityTime;
	static AWTEventListener activityListener = new ActivityListener();
	static Thread idleTimer = new IdleTimerThread("Session Timer"); 

	public URL getHomePage()
	{
		return null;
	}
	
	/**
	 * Returns null when the file is missing. The stream is not closed if parsing throws.
	 */
	private static Object readObjectFromFile(String path, String type) throws Exception 
	{
		Object value = null;
		if(!(new File(path)).exists())
			return value; 
		
		InputStream in = new FileInputStream(path);
		value = ContentParser.parseByType(type, in);
		in.close();
		return value;
	}
	private static void initResources() throws Exception
	{
		ThesaurusManager tm = ThesaurusManager.getInstance();
		RecordSet rs = new RecordSet("init");
		tm.register(rs);
		
		String ext[] = { "gif", "jpg", "png" };
		String type = "image";

		String suf = null;
		int idx = 0;
		Object picture = null;
		// Tries gif, then jpg, then png, and stops at the first logo file found.
		while(idx < ext.length  && picture == null)
		{
			suf = ext[idx++];
			picture = readObjectFromFile("logo." + suf, "image");
		}

		// suf is the last extension tried even when no file was found and picture is null.
		addResource(rs, type, "logo", picture, suf);
		addResource(rs, type, "logo-background", "255,255,255", "String");
	}
	
	/**
	 * Creates the category section the first time it is needed, so repeated keys share one
	 * section.
	 */
	private static void addResource(RecordSet rs, String category, String key, Object value, String type)
	{
		ParameterMap section = rs.getRecord(category);
		if(section == null)
		{
			section = new ParameterMap(category, new ObjectContent());
			rs.addRecord(section);
		}
		
		section.putParam(key, value, type);
	}
	
	/**
	 * Gets the "init" record set, or registers a new one if none exists yet.
	 */
	static RecordSet getInitConfig()
	{
		ThesaurusManager tm = ThesaurusManager.getInstance();
		RecordSet cfg = tm.find("init");
		if(cfg == null)
		{
			cfg = new RecordSet("init");
			tm.register(cfg);
		}
		return cfg;
	}
	
	public static void main(String[] arg) throws Exception
	{
		try 
		{ 
			// A failure here is printed and startup goes on with the default look and feel.
			UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());
		}
		catch(Exception e){ e.printStackTrace(); }
			
		SecuritySetup.init();
		Locale.setDefault(new Locale("ru", "RU"));
		AppContext2.getInstance().setLocaleCode("ru_RU");
	
		initResources();

		// Startup runs on its own thread with a 2 MB stack request.
		Thread t = new StartupThread(null, null, "offline", 1024 * 1024 * 2);
		t.start();
	}
}
