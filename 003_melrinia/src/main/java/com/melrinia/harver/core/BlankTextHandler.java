/*
 * Sets the connector up from the handler XML alone, ignoring the data table, with an empty root
 * path.
 */
package com.melrinia.harver.core;

import com.melrinia.util.XmlElement;

import java.util.Hashtable;

public class BlankTextHandler extends IbankConnector
{
	@Override public void loadMappings(XmlElement element, Hashtable data)
	{
		readHandlerConfig(element);
		rootPath = "";
		initialized = true;
	}
}
