package com.melrinia.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
  A CommandMessage represents a particular command. It encapsulates a command name (String),
  properties and a Vector containing the data needed to perform the command.
  */
 
public class CommandMessage implements Serializable{
	
	public static final String COMMAND_ID = "_COMMAND_ID_";	
	protected String name;
	private Properties properties = new Properties();	
		protected Vector elements = new Vector();


	/**
	 * Creates a command message with the specified command name, properties and additional data. 
	 *
	 * @param name The name of the command
	 * @param properties Key-value pairs to be part of the message in addition to the command and data elements
	 * @param data Additional data, if any 
	 */
	public CommandMessage(String name,Properties properties,Vector data){
		this.name = name;
		if (properties!=null) {
			Enumeration names = properties.propertyNames();
                        String key;
			while (names.hasMoreElements()) {
				// Only keys returned by propertyNames are copied; with Properties values read
				// through getProperty, non-String values come back null.
				key = (String)names.nextElement();
				this.properties.put(key,properties.getProperty(key));
			}
		}
		if (data!=null) {
			this.elements = (Vector)data.clone();
		}
	}

	/** Creates a command message with the specified command name. */
	public CommandMessage(String name){
		this(name,null,null);
	}


	/** 
	 * Adds a property to this command.
	 *
	 * @param key Property name
	 * @param value Property value
	 */
	public void setProperty(String key,String value){
		properties.put(key,value);
	}

	/**
	 * Retrieves the value of a property.
	 *
	 * @param key The key (property name) to look for
	 * @return The value of the property/key
	 */
	public String getProperty(String key){
		return properties.getProperty(key);
	}

	/** Retrieves the name of the command. */
	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}

	/**
	 * Returns the live vector, not a copy; changes made through it alter this message and its
	 * equality.
	 */
	public Vector getElements(){
		return elements;
	}

	/**
	 * Adds additional data to this command.
	 *
	 * @param obj The additional data to add to this command
	 */
	public void addElement(Object obj){
		elements.addElement(obj);
	}

	
	public Enumeration propertyNames(){
		return properties.propertyNames();
	}	

	/** Utility method that converts this CommandMessage to a printable String */
	public String toString(){
		return super.toString()+"["+name+":"+properties+":"+elements+"]";
	}
  
	/**
	 * Checks to see if this object is equal to some other object.
	 *
	 * @param obj Object to be tested for equality
	 * @return true if obj equals this object, false otherwise
	 */
	public boolean equals(Object obj){
		if(obj==null)
			return false;
		if(this==obj)
			return true;
		if(obj instanceof CommandMessage){
			CommandMessage msg =(CommandMessage)obj;
			return CodecUtils.objectsEqual(name,msg.name) &&
				CodecUtils.objectsEqual(properties,msg.properties) &&
				CodecUtils.objectsEqual(elements,msg.elements);				
		}
		else
			return false;
	}

	/**
	 * Hashes on the name and properties, so messages that are equal by value hash alike.
	 */
	public int hashCode(){
		return 31*(name==null ? 0 : name.hashCode())+properties.hashCode();
	}

	/** Returns a Properties object for this CommandMessage **/
	public Properties getProperties(){
		return properties;
	}
	

	/**
	 * Associates a command identifier with this command.
	 *
	 * @param id The ID of the command
	 */
	public void setCommandId(String id){
		setProperty(COMMAND_ID,id);
	}    


	/**
	 * Retrieves the ID of this command.
	 *
	 * @return The ID of the command
	 */
	public String getCommandId(){
		return getProperty(COMMAND_ID);
	}  	    
}
