/*
 * Broadcasts enable/disable changes for named controls through a shared PropertyChangeSupport, and
 * also holds a group name and a table of string properties. Each event carries "enable" and
 * "disable" as its old and new values, so a listener reads the direction from the new value.
 */
package com.melrinia.harver.core;

import java.beans.PropertyChangeSupport;
import java.util.Properties;
import java.util.StringTokenizer;

public class ControlStateManager{
	String groupName;	
	PropertyChangeSupport changeSupport;
	Properties properties;
	
	public ControlStateManager(PropertyChangeSupport changeSupport){
		this.changeSupport = changeSupport;
		properties = new Properties();
	}
	
	public void fireDisable(String propertyName){
		changeSupport.firePropertyChange(propertyName, "enable", "disable");
	}

	public void fireEnable(String propertyName){
		changeSupport.firePropertyChange(propertyName, "disable", "enable");
	}
	
	/**
	 * The list is split on semicolons, and StringTokenizer skips empty tokens. For example,
	 * "save;;print" with enable true fires two events, each going from "disable" to "enable".
	 */
	public void fireStatesFromList(String propertyNames, boolean enable){
		StringTokenizer st = new StringTokenizer(propertyNames, ";");
		String oldVal = enable ? "disable" : "enable";
		String newVal = enable ? "enable" : "disable";
		
		while(st.hasMoreTokens()){
			String name = st.nextToken();
			changeSupport.firePropertyChange(name, oldVal, newVal);
		}
	}
	public void setGroupName(String groupName){
		this.groupName = groupName;
	}
	
	public String getGroupName(){
		return groupName;
	}

	public void setProperty(String propName, String value){
		properties.put(propName, value);
	}
	
	public String getProperty(String propName){
		return properties.getProperty(propName);
	}
	
	public void removeProperty(String propName){
		properties.remove(propName);
	}
	
	public void clearProperties(){
		properties.clear();
	}
	
	
}
