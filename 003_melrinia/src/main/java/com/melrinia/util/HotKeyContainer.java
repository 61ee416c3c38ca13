/*
 * Keeps one shared, lazily created registry that maps flag names to lists of EventBinding objects.
 * When a property change arrives for a registered name, every binding under that name is enabled
 * if the new value is the string "enable" and disabled otherwise.
 */
package com.melrinia.util;

import com.melrinia.awtx.NamedFlagListener;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HotKeyContainer implements NamedFlagListener{
	
	private static HotKeyContainer instance = null;
	private Hashtable listenersByKey = new Hashtable();
	
	public static HotKeyContainer getInstance()
	{
		if(instance==null)
			instance = new HotKeyContainer();
		return instance;
	}
	
	/**
	 * One listener may appear under several flags, and registering it twice under the same flag
	 * adds it twice.
	 */
	public void register(EventBinding listener, String[] flags)
	{
		for(int i = 0; i<flags.length; i++)
		{
			if(listenersByKey.containsKey(flags[i]))
				((Vector)this.listenersByKey.get(flags[i])).addElement(listener);
			else
			{
				Vector l = new Vector(1);
				l.addElement(listener);
				listenersByKey.put(flags[i], l);
			}
		}
	}

	@Override
	public void setFlag(String property, boolean value)
	{
		// propertyChange calls this only after isFlagged has confirmed that the name has a list.
		Vector l = (Vector)listenersByKey.get(property);
		for(Enumeration e = l.elements(); e.hasMoreElements();) 
			((EventBinding)(e.nextElement())).setEnabled(value);
		
	}
	@Override
	public boolean isFlagged(String property)
	{
		return listenersByKey.containsKey(property);
	}

	@Override
	public String getName()
	{
		return "HotKeyContainer";
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Any new value other than "enable", including null, disables the bindings.
		if(isFlagged(event.getPropertyName()))
			setFlag(event.getPropertyName(), "enable".equals(event.getNewValue()));
	}
}
