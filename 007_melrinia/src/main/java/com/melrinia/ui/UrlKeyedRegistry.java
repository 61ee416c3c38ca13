package com.melrinia.ui;

import java.util.Properties;

/** Looks names up only when the given URL, if any, matches the base URL. **/

public class UrlKeyedRegistry extends ClientModule
{
	@Override
	public boolean containsName(String name, Properties props)
	{
		// When a URL is given, the name is found only if that URL equals the base URL. Null
		// properties or no URL fall back to a plain lookup.
		if (props != null)
		{
			String url = props.getProperty("URL");
			if (url != null)
				return url.equals(handlerId) ? serviceNames.containsKey(name) : false;
		}

		return serviceNames.containsKey(name);
	}
}
