package com.melrinia.harver.core;

import com.melrinia.util.XmlElement;

import java.util.Hashtable;

public class BlankTextHandler extends IbankConnector
{
	@Override public void configure(XmlElement element, Hashtable data)
	{
		readAttributes(element);
		// Empty root path, so paths are used as given with no prefix.
		rootPath = "";
		configured = true;
	}
}
