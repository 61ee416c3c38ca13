/*
 * Plain holder for a name, value, label, index and count set in the constructor; the fields are
 * package-private and not final, so code in the package can change them directly.
 */
package com.melrinia.util;

final class ServerEntry
{
	String name;
	String value;
	String label;
	int index;
	int count;

	public ServerEntry(String name, String value, String label, int index, int count)
	{
		this.name = name;
		this.value = value;
		this.label = label;
		this.index = index;
		this.count = count;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getLabel()
	{
		return label;
	}

	public int getIndex()
	{
		return index;
	}

	public int getCount()
	{
		return count;
	}

}
