/*
 * Pairs display text with a ConfigSection that resolves keys. resolveValue finds a string key's
 * value under the value and ID key names, and wraps it with a color when the section also has a
 * COLOR for that key.
 */
package com.melrinia.util;

import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.WindowUtils;

public class TemplateField
{
	public TemplateField(String text, ConfigSection source)
	{
		this.text = text;
		this.source = source;
	}

	public String getText()
	{
		return text;
	}

	public void setValueKey(String keyName)
	{
		valueKey = keyName;
	}

	public void setIdKey(String idName)
	{
		idKey = idName;
	}

	public Object resolveValue(Object key)
	{
		if (key instanceof String)
		{
			String value = (String) source.lookupValue(valueKey, idKey, (String) key);
			String color = (String) source.lookupValue("COLOR", idKey, (String) key);
			if (color != null)
				return new ColoredItem(value, WindowUtils.parseColor(color));
			return value;
		}
		// Keys that are not strings are returned unchanged.
		return key;
	}

	protected String text;

	protected ConfigSection source;

	/**
	 * Defaults used until setValueKey or setIdKey is called.
	 */
	private String valueKey = "VALUE";

	private String idKey = "ID";

}
