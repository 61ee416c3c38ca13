package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Component type used by a ASN1Set.
 *
 * SetType decodes an ASN1Set with tagged items in any order, optional
 * elements and default values.
 */
public class SetType implements Decoder2 {
	/**
	 * Holds TagSelector entries. A field's position is its index, which decode uses to track seen
	 * fields. The insert methods shift every later index.
	 */
	private final List elements = new ArrayList();
	
	private void addElement (TagSelector e) {
		elements.add (e);
	}
	
	private void insertElement (TagSelector e, int p) {
		elements.add (p, e);
	}
	
	public void add (Decoder2 o) {
		addElement(new TagSelector (null, o, false));
	}
	
	public void insert (Decoder2 o, int p) {
		insertElement(new TagSelector (null, o, false), p);
	}
	
	public void add (Asn1Tag tag, Decoder2 o) {
		addElement(new TagSelector (tag, o, false));
	}
	
	public void insert (Asn1Tag tag, Decoder2 o, int p) {
		insertElement(new TagSelector (tag, o, false), p);
	}
	
	public void addOptional (Decoder2 o) {
		addElement(new TagSelector (null, o, true));
	}
	
	public void insertOptional (Decoder2 o, int p) {
		insertElement(new TagSelector (null, o, true), p);
	}
	
	public void addOptional (Asn1Tag tag, Decoder2 o) {
		addElement(new TagSelector (tag, o, true));
	}
	
	public void insertOptional (Asn1Tag tag, Decoder2 o, int p) {
		insertElement(new TagSelector (tag, o, true), p);
	}

	public void add (Decoder2 o, TaggedEncodable def) {
		addElement(new TagSelector (null, o, def));
	}

	public void insert (Decoder2 o, TaggedEncodable def, int p) {
		insertElement(new TagSelector (null, o, def), p);
	}

	public void add (Asn1Tag tag, Decoder2 o, TaggedEncodable def) {
		addElement(new TagSelector (tag, o, def));
	}

	public void insert (Asn1Tag tag, Decoder2 o, TaggedEncodable def, int p) {
		insertElement(new TagSelector (tag, o, def), p);
	}
	
	public Asn1Tag tagAt(int pos) {
		return ((TagSelector) elements.get(pos)).getTag();
	}
	
	public Decoder2 typeAt(int pos) {
		return ((TagSelector) elements.get(pos)).getInner();
	}

    public boolean isOptionalAt(int pos) {
		return ((TagSelector) elements.get(pos)).isNegated();
	}

    private boolean hasDefaultAt(int pos) {
		return ((TagSelector) elements.get(pos)).isMatched();
	}

    public TaggedEncodable defaultAt(int pos) {
		return ((TagSelector) elements.get(pos)).getAlternative();
	}
	
	public int size() {
		return elements.size();
	}
	
	public void clear() {
		elements.clear();
	}
	
	public void removeAt(int pos) {
		elements.remove(pos);
	}
	
	private Asn1Tag setTag () {
		return TaggedValueSet.TAG;
	}
	
	@Override
	public boolean matchesTag (Asn1Tag tag) {
		return tag.equals(setTag());
	}
	
	@Override
	public TaggedEncodable decode (InputStream encoded) 
	throws DecodingException, IOException {
		return decode (setTag(), encoded);
	}
	
	@Override
	public TaggedEncodable decode(Asn1Tag tag, InputStream encoded)
	throws DecodingException, IOException
	{
		try {
			Asn1Object hdr = new Asn1Object(encoded);
			hdr.checkTagAndForm(tag, TagClass.CONSTRUCTED);
			long size = hdr.getLength();
			
			TaggedValueSet vec = new TaggedValueSet();
			
			// Sized from the current definition, one flag per field.
			boolean[] seen = new boolean[elements.size()];
			
			// A length of -1 marks indefinite-length content, which ends only at an
			// end-of-contents marker.
			while (size > 0L || size == -1L) {
				int ix;
				long count;
				Asn1Object obj;
				TagSelector sel;
				Decoder2 type;
				TaggedEncodable content;
				
				obj = Asn1Object.decodeFrom(encoded);
				
				// check for end_of_contents
				if (obj.isEndOfContents()) {
					// An end-of-contents marker is only valid inside indefinite-length content.
					if (size != -1L)
						throw new DecodingException("Unexpected end-of-contentmarker");

					// read one more header
					new Asn1Object (encoded);
					break;
				} 
				
				// map tag to ASN1Set type
				ix = indexOfTag(obj.getTag());
				if (ix == -1) {
					throw new DecodingException
							("Unexpected Tag in ASN1Set: " + obj.getTag());					
				}

				// detect duplicate keys
				sel = (TagSelector) elements.get (ix);
				// A repeated tag is accepted only when its selector reports isMatched().
				if (seen[ix] && !sel.isMatched()) {
					throw new DecodingException
							("Duplicate Tag in ASN1Set: " + obj.getTag());
				}

				// remember occurrence
				seen[ix] = true;

				// read content
				type = sel.getInner();
				// This counts the bytes the item consumes, header included, so they can be
				// subtracted from the set length.
				CountingInputStream2 cin = new CountingInputStream2(encoded); 
				
				// decode with the selector's tag if one is set
				if (sel.getTag() == null) {
					content = type.decode (cin);
				}
				else {
					content = type.decode (sel.getTag(), cin);
				}
				
				// subtract length
				count = cin.getCount();
				if (size == -1L) {

				} else if (size >= count) {
					size -= count;
				} else {
					throw new DecodingException 
						("Item went " + (count - size) + " bytes past the end of" +
						" the ASN1Set");
				}
				
				// put object into the vector, with tagging if necessary
				if (sel.getTag() == null) {
					// Entries are added in the order they appear in the input, not in definition
					// order.
					vec.addEntry(new TaggedEntry(content));
				} else {
					vec.addEntry(new TaggedEntry(sel.getTag(), content));
				}
			}

			Asn1Assert.assertTrue(size == 0L || size == -1L);
			
			// check for missing or default fields
			for (int ii = 0, last = elements.size(); ii < last; ii ++) {
				// Fields never seen are checked after all items are read. Optional fields are
				// left out. Fields where hasDefaultAt is true, and any other field with a default
				// value, get that value appended after the decoded items; the rest fail
				// decoding.
				if (!seen[ii]) {
					if (isOptionalAt (ii)) {
						
					} else if (hasDefaultAt (ii)) {
						vec.addEntry(new TaggedEntry(defaultAt(ii)));
					} else {
						if (defaultAt(ii) == null) {
							throw new DecodingException
								("Field not found in ASN1Set");
						} else {
                            vec.addEntry(new TaggedEntry(defaultAt(ii)));
						}
					}
				}
			}
						
			return vec;
		}
		catch (DecodingException ex) {
			// Nested failures are re-wrapped with "ASN1Set" to show where decoding failed.
			throw new DecodingException (ex, "ASN1Set");
		}
	}
	
	/****************************************************************************************
	 * Internal: Find first index of an element of an ASN1Set in the type definition that is tagged 
	 * with the given tag.
	 * @param tag The tag to look for.
	 * @return Zero-based index, or -1 if no element tagged with the given tag exists.
	 */
	private int indexOfTag(Asn1Tag tag) {
		for (int ii = 0, last = elements.size(); ii < last; ii ++) {
			if (((TagSelector) elements.get(ii)).matches(tag)) 
				return ii;
		}
		return -1;
	}
	
}
