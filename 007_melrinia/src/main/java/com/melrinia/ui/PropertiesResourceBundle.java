package com.melrinia.ui;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

class PropertiesResourceBundle extends ResourceBundle
{
	/**
	 * A private copy, so later changes to the source Properties do not show up here.
	 */
	Properties values = new Properties();
	final ResourceManager owner; 
	
	public PropertiesResourceBundle(ResourceManager owner, Properties properties)
	{
		this.owner = owner;
		Enumeration e = properties.keys();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			values.put(key, properties.get(key));
		}
	}
	
	public Object handleGetObject(String key) 
	{
		return values.get(key);
	}

	/**
	 * With a parent, the two key sets are merged by FilteredEnumeration.
	 */
	public Enumeration getKeys() 
	{
		if(parent == null)
			return values.keys();
		
		Enumeration e1 = values.keys(); 
		Enumeration e2 = parent.getKeys();
		return new FilteredEnumeration(this, e1, e2);
	}
}
