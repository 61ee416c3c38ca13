/*
 * Supplies configuration: properties, the letter list as XML, and connection settings.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.Properties;

public interface ConfigProvider {
	public Properties getProperties();
	public XmlElement getLetterList();
	public ConnectionSettings getPreferencesStore();

}
