package com.melrinia.security.pkix.primitive;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the PKIX SET OF structures: the elements are held in a SET and encoded under its tag.
 */
public abstract class SequenceBase extends PrimitiveBase
{
    public static final Asn1Tag TAG = TaggedValueSet.TAG;

    public TaggedValueSet elements;

    protected SequenceBase(Class clazz)
    {
        super(clazz);
        elements = new TaggedValueSet();
    }

    /**
     * The given set is used as is and is shared with the caller.
     */
    protected SequenceBase(TaggedValueSet set, Class clazz)
    {
        super(clazz);
        elements = set;
    }

    public void addElement(TaggedEncodable element)
    {
        elements.addValue(element);
    }

    public TaggedEncodable elementAt(int index)
    {
        return elements.getValue(index);
    }

    public void removeAllElements()
    {
        elements.clear();
    }

    public void removeElementAt(int index)
    {
        elements.removeAt(index);
    }

    public int size()
    {
        return elements.size();
    }

    public boolean isEmpty()
    {
        return elements.size() == 0;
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
