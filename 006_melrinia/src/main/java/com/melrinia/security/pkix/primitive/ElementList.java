package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1ElementList;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ElementList extends AbstractPrimitive
{
    public static final ASN1Tag TAG = ASN1ElementList.TAG;

    /**
     * Encoding reads this field directly, so replacing it changes what encode writes.
     */
    public ASN1ElementList elements;

    protected ElementList(Class clazz)
    {
        super(clazz);

        elements = new ASN1ElementList();
    }

    /**
     * The given list is used as is and is shared with the caller.
     */
    protected ElementList(ASN1ElementList sequence, Class clazz)
    {
        super(clazz);

        this.elements = sequence;
    }

    public void addElement(ASN1Parameters element)
    {
        elements.add(element);
    }

    public ASN1Parameters elementAt(int index)
    {
        return elements.get(index);
    }

    /**
     * Index rules are those of ASN1ElementList.insert.
     */
    public void insertElementAt(ASN1Parameters element, int index)
    {
        elements.insert(element, index);
    }

    public void removeAllElements()
    {
        elements.removeAll();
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
        if (elements.size() == 0)
        {
            return true;
        }

        return false;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException
    {
        elements.encode(tag, out);
    }

    @Override
    public ASN1Tag getTag()
    {
        return TAG;
    }
}
