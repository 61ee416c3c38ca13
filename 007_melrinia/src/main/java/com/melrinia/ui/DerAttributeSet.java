/*
 * Holds DER attributes as TaggedValue objects keyed by the string form of their OID, so a later
 * attribute with the same OID replaces an earlier one. The set can be filled from an array, from a
 * DER set read from a stream, or one attribute at a time. It writes itself back as a constructed
 * set with context tag 0, and putOrderedSetOf orders the elements by their encoding. Equality
 * compares the two maps attribute by attribute.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

public class DerAttributeSet implements DerEncoder
{
	private Hashtable attributes = new Hashtable(3);

	public DerAttributeSet()
	{
		super();
	}

	public DerAttributeSet(TaggedValue[] attribs)
	{
		for (int i = 0; i < attribs.length; i++)
			this.attributes.put(attribs[i].getOid().toString(), attribs[i]);
	}

	public DerAttributeSet(DerInputStream der) throws IOException
	{
		DerValue[] items;

		// The second argument marks the set as implicitly tagged, which matches the context-0 tag
		// that derEncode writes.
		items = der.getSet(3, true);

		if (items == null)
			throw new IOException("Illegal encoding of attributes");

		for (int i = 0; i < items.length; i++)
		{
			TaggedValue v = new TaggedValue(items[i]);
			this.attributes.put(v.getOid().toString(), v);
		};
	}

	public void encodeTo(OutputStream out) throws IOException
	{
		derEncode(out);
	}

	public void derEncode(OutputStream out) throws IOException
	{
		TaggedValue[] sorted;
		DerOutputStream der;

		// Hashtable order is arbitrary, but putOrderedSetOf sorts the encoded elements, so the
		// output does not depend on insertion order.
		sorted = (TaggedValue[])this.attributes.values().toArray(new TaggedValue[this.attributes.size()]);

		der = new DerOutputStream();
		der.putOrderedSetOf(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), sorted);

		out.write(der.toByteArray());
	}

	/**
	 * Values that are not TaggedValue are dropped without notice, and the key given here is used
	 * as is, even if it differs from the value's OID.
	 */
	public void putAttribute(String oid, Object value)
	{
		if (value instanceof TaggedValue)
			this.attributes.put(oid, (TaggedValue) value);
	}

	public Object getAttribute(String oid)
	{
		return this.attributes.get(oid);
	}

	public void removeAttribute(String oid)
	{
		this.attributes.remove(oid);
	}

	public Enumeration attributeElements()
	{
		return this.attributes.elements();
	}

	public Collection getAttributeValues()
	{
		// The view is read-only but still reflects later changes to this set.
		return Collections.unmodifiableCollection(this.attributes.values());
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof DerAttributeSet))
			return false;

		Collection c = ((DerAttributeSet) obj).getAttributeValues();

		// Despite its name, this array holds the other set's values; each is looked up here by
		// OID, and with equal sizes every hit means both sets hold the same entries.
		TaggedValue[] myattrs = (TaggedValue[]) c.toArray(new TaggedValue[c.size()]);
		int n = myattrs.length;
		if (n != this.attributes.size())
			return false;

		TaggedValue v2 = null;
		for (int i = 0; i < n; i++)
		{
			TaggedValue v1 = myattrs[i];
			String k = v1.getOid().toString();

			if (k == null)
				return false;

			v2 = (TaggedValue) this.attributes.get(k);

			if (v2 == null)
			{
				return false;
			}
			if (!v2.equals(v1))
			{
				return false;
			}
		};
		return true;
	}

	public int hashCode()
	{
		return this.attributes.hashCode();
	}

	public String toString()
	{
		return this.attributes.size()+"\n"+this.attributes.toString();
	}
}
