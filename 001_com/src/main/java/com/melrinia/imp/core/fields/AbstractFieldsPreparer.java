/*
 * Rewrites document values in place, using field metadata looked up by each key. A key is
 * rewritten only when metadata exists and the subclass accepts it; keys without metadata are left
 * as they are.
 */
package com.melrinia.imp.core.fields;

import com.melrinia.imp.core.content.InfField;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.source.IFieldMetaSource;

public abstract class AbstractFieldsPreparer {
	
	private final IFieldMetaSource metaAdapter;	
	
	protected AbstractFieldsPreparer(IFieldMetaSource metaAdapter)
	{
		this.metaAdapter = metaAdapter;
	}
	
	public final void prepare(ImportDocument doc)
	{
		for(String fieldCode: doc.keySet())
		{
			InfField fieldMeta = metaAdapter.getFieldInfo(fieldCode);
			if(fieldMeta!=null && acceptField(fieldMeta))
			{
				// This replaces the value of a key that already exists, so the map's structure
				// stays the same and iterating over keySet does not fail.
				doc.put(fieldCode, prepareField(doc.get(fieldCode), fieldMeta));
			}
		}
	}
	
	abstract boolean acceptField(InfField fieldMeta);
	
	abstract String prepareField(String value, InfField fieldMeta);

}
