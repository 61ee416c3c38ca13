/*
 * Builds a map from each child "action" element's TYPE property to its HANDLER property and skips
 * other child elements; a repeated TYPE keeps the last HANDLER.
 */
package com.melrinia.harver.core;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Properties;

class ActionTable
{
	public Properties actions = new Properties();

	public ActionTable(XmlElement element)
	{
		for(Enumeration e = element.enumerateChildren(); e.hasMoreElements();)
		{
			XmlElement action = (XmlElement)e.nextElement();
			if(action.getType().equals("action"))
				actions.put(action.getProperty("TYPE"), action.getProperty("HANDLER"));
		}
	}
}
