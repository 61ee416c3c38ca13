/*
 * Holds a payload as either an in-memory byte array or a file, together with a Properties map, and
 * hands it out as a new InputStream with its length. The fromFile flag picks the source in
 * openStream.
 */
package com.melrinia.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertySource
{
	private byte[] data;

	private File file;

	private Properties properties;

	private long length;

	private boolean fromFile;

	/**
	 * No source is set here, so openStream returns null until setData or setFile is called.
	 */
	public PropertySource()
	{
		this.properties = new Properties();
	}

	public PropertySource(byte[] data, Properties properties)
	{
		this.data = data;
		this.length = data.length;
		// A null map becomes an empty one; a null data array throws on data.length.
		this.properties = properties == null ? new Properties() : properties;
	}

	public PropertySource(File file, Properties properties)
	{
		this.file = file;
		// Only an existing, readable regular file is accepted, and its name is recorded under the
		// "File" key.
		if (this.file.isFile() && this.file.exists() && this.file.canRead())
		{
			this.properties = properties == null ? new Properties() : properties;
			this.fromFile = true;
			this.length = file.length();
			this.properties.put("File", file.getName());
		}
		else
		{
			throw new IllegalArgumentException(file.toString());
		}
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.length = data.length;
		this.file = null;
		this.fromFile = false;
	}

	/**
	 * Unlike the constructor, no check is made here; File.length gives 0 for a missing file.
	 */
	public void setFile(File file)
	{
		this.file = file;
		this.data = null;
		this.length = file.length();
		this.fromFile = true;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public Enumeration propertyNames()
	{
		return properties.propertyNames();
	}

	public Object setProperty(String key, String value)
	{
		return properties.put(key, value);
	}

	public InputStream openStream() throws FileNotFoundException
	{
		// Each call opens a new stream, which the caller must close.
		if (fromFile && file != null)
			return new FileInputStream(file);
		else if (data != null)
			return new ByteArrayInputStream(data);
		else return null;
	}

	public long getLength()
	{
		return length;
	}
}
