/*
 * Base class for objects that are an ordered list of elements kept in one ASN1Sequence. Each list
 * operation delegates to that sequence. encode writes the sequence under the tag the caller gives,
 * while getTag reports the SEQUENCE tag. Subclasses start either from an empty sequence or from
 * one they pass in.
 */
package com.melrinia.security.pkix.primitive;


import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ElementList extends PrimitiveBase
{
    public static final Asn1Tag TAG = ASN1Sequence.SEQUENCE_TAG;

    public ASN1Sequence elements;

    protected ElementList(Class clazz)
    {
        super(clazz);

        elements = new ASN1Sequence();
    }

    protected ElementList(ASN1Sequence sequence, Class clazz)
    {
        super(clazz);

        // The given sequence is stored rather than copied, so changes made through this list show
        // in it, and changes to it show here.
        this.elements = sequence;
    }

    public void addElement(TaggedEncodable element)
    {
        elements.add(element);
    }

    public TaggedEncodable elementAt(int index)
    {
        return elements.get(index);
    }

    /**
     * Index rules are those of ASN1Sequence.insert.
     */
    public void insertElementAt(TaggedEncodable element, int index)
    {
        elements.insert(element, index);
    }

    public void removeAllElements()
    {
        elements.clear();
    }

    public void removeElementAt(int index)
    {
        elements.remove(index);
    }

    public int size()
    {
        return elements.size();
    }

    public boolean isEmpty()
    {
        // Reads the size directly, so a subclass that overrides size does not change this result.
        if (elements.size() == 0)
        {
            return true;
        }

        return false;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        elements.encode(tag, out);
    }

    @Override
    public Asn1Tag getTag()
    {
        return TAG;
    }
}
