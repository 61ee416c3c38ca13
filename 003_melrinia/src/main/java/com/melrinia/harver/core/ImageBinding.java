/*
 * Template field that returns its text directly and turns string values into images. It passes the
 * string to source.lookupValue with IMAGE and ID and loads the resulting name through
 * ResourceManager; if no image is found, or the value is not a string, the value is returned
 * unchanged.
 */
package com.melrinia.harver.core;

import com.melrinia.util.ConfigSection;
import com.melrinia.util.ResourceManager;
import com.melrinia.util.TemplateField;

import java.awt.Image;

public class ImageBinding extends TemplateField
{
    public ImageBinding(String path, ConfigSection source)
    {
        super(path, source);
    }

	@Override public String getText() { return text; }

	@Override public Object resolveValue(Object value)
	{
		if(value instanceof String)
		{
			Image image = ResourceManager.getInstance().getIcon((String)source.lookupValue("IMAGE", "ID", (String)value));
			if(image != null)
				return image;
		}
		return value;
	}

}
