package com.melrinia.ui;

import java.beans.PropertyChangeSupport;
import java.util.Properties;
import java.util.StringTokenizer;

public class ControlStateManager
{
	String name;
	PropertyChangeSupport changeSupport;
	Properties properties;

	public ControlStateManager(PropertyChangeSupport psupport)
	{
		changeSupport = psupport;
		properties = new Properties();
	}
	/*
	 * Рассылает смену состояния компонента <code>controlID</code> с disable на enable
	 */
	public void markEnabled(String controlID){
		changeSupport.firePropertyChange(controlID, "disable", "enable");
	}
	/*
	 * Рассылает смену состояния компонента <code>controlID</code> с enable на disable
	 */
	public void markDisabled(String controlID){
		changeSupport.firePropertyChange(controlID, "enable", "disable");
	}
	/*
	 * Переводит компонент <code>controlID</code> в состояние <code>newState</code>
	 * @params controlID - наименование элемента
	 * @params prevState - предыдущее состояние
	 * @params newState  - новое состояние
	 */
	public void fireStateChange(String controlID, String prevState, String newState)
	{
		changeSupport.firePropertyChange(controlID,prevState,newState);
	}
	/**
	 * cntlList is split on ";" and empty tokens are skipped, so "a;;b" fires for "a" and "b" only.
	 */
	public void setGroupEnabled(String cntlList,boolean val){
		StringTokenizer st = new StringTokenizer(cntlList,";");
		// The old state is always the opposite of the new one, so PropertyChangeSupport does not
		// suppress the event as unchanged.
		String prevState = val?"disable":"enable";
		String newState  = val?"enable":"disable";
		while(st.hasMoreTokens()){
			String id = st.nextToken();
			changeSupport.firePropertyChange(id, prevState, newState);
		}
	}
	public void setName(String str)
	{
		name = str;
	}
	public String getName(){ return name; }
	/**
	 * Properties is a Hashtable, so a null key or value throws NullPointerException.
	 */
	public void setProperty(String key, String value)
	{
		properties.put(key,value);
	}
	public String getProperty(String key){ return properties.getProperty(key); }
	public void removeProperty(String key){ properties.remove(key); }
	public void clearProperties(){ properties.clear(); }
}
