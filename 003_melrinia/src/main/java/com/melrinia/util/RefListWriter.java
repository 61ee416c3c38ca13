/*
 * Writes one ConfigSection as a ref-list payload: a header record naming the type, with a size
 * when paging is requested, then one record per entry holding its name and its attributes.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.document.UnicodeContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

class RefListWriter extends AbstractCompressedWriter
{
	public RefListWriter(ServiceRequest3 request, ServiceResponse response)
	{
		super(request, response);
		contentType = "ref-list";
	}

	protected void writePayload(OutputStream stream, Object block) throws IOException
	{
		ConfigSection section = (ConfigSection) block;
		String pageNoStr = config.params.getProperty("PAGE_NUMBER");
		String pageSizeStr = config.params.getProperty("PAGE_SIZE");
		// Paging counts as requested only when both PAGE_NUMBER and PAGE_SIZE are present; their
		// values are not used here.
		boolean paged = pageNoStr != null && pageSizeStr != null;

		// SID overrides the section name, and a dotted SID keeps what follows the first dot, so
		// "a.b.c" becomes "b.c".
		String typeId = config.params.getProperty("SID");
		if (typeId == null)
			typeId = section.getName();
		else if (typeId.indexOf(".") != -1)
			typeId = typeId.substring(typeId.indexOf(".") + 1);
		DefaultContent dc = new DefaultContent(typeId);
		dc.add("CT", typeId);
		if (paged)
			dc.add("SIZE", (String) section.getAttribute("SIZE"));
		dc.writeTo(stream);

		Enumeration names = section.getEntryNames();
		DocumentData typeSpec = null;
		// For a known type, attribute names are swapped for the type's field IDs; a name whose ID
		// is empty keeps its own name.
		if (DocumentTypes.isKnownType(typeId))
		{
			typeSpec = DocumentTypes.getDocumentData(typeId);
		}
		while (names.hasMoreElements())
		{
			ConfigEntry entry = section.getEntry((String) names.nextElement());
			UnicodeContent uc = new UnicodeContent();
			// Field 0 is the entry ID.
			uc.add("ID", "");
			uc.set(0, entry.getName());
			Enumeration attrs = entry.getFields().keys();
			while (attrs.hasMoreElements())
			{
				String name = (String) attrs.nextElement();
				String value = (String) entry.getValue(name);
				if (typeSpec != null && typeSpec.getIdByName(name).length() > 0)
				{
					name = typeSpec.getIdByName(name);
				}
				uc.set(name, value);
			}
			// A fresh content object is used for each entry, so attributes set by an earlier entry
			// do not carry over.
			uc.writeTo(stream, getEncoding());
		}
	}
}
