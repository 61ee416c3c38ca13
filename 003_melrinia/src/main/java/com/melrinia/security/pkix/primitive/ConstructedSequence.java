package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for primitive type sequences
 *
 */
public abstract class ConstructedSequence extends PrimitiveBase
{
    /**
     * Every subclass uses the SEQUENCE tag unless it overrides getTag().
     */
    public static final Asn1Tag tag = ASN1Sequence.SEQUENCE_TAG;
    
    protected ASN1Sequence elements;

    protected ConstructedSequence(Class c)
    {
        super(c);
        elements = new ASN1Sequence();
    }

    protected ConstructedSequence(ASN1Sequence s, Class c)
    {
        super(c);
        // The given sequence is used as is, not copied, so later changes to it show up here.
        elements = s;
    }

    /**
     * Adds the given value to the end of this sequence
     *
     * @param value The value to add.
     */
    public void add(TaggedEncodable value)
    {
        elements.addValue(value);
    }

    /**
     * Gets the value at the specified zero-based index.
     * @param index The zero-based location of the value to retrieve.
     * @return The value.
     */
    public TaggedEncodable get(int index)
    {
        return elements.getValue(index);
    }

    /**
     * Inserts the given value at the specified location.
     * @param value The new value.
     * @param index The zero-based index where the new value should be inserted.
     */
    public void set(TaggedEncodable value, int index)
    {
        // Despite its name, this inserts and shifts later elements up by one; it does not replace
        // the element at the index.
        elements.insertValue(value, index);
    }

    /**
     * Removes all values present in the sequence.
     */
    public void clear()
    {
        // Subclasses that must stay non-empty override this.
        elements.clear();
    }

    /**
     * Gets the number of values present in the sequence.
     * @return The number of values present.
     */
    public int size()
    {
        return elements.size();
    }

    /**
     * Indicates whether the sequence contains any values.
     * @return True if the collection is empty, false otherwise.
     */
    public boolean isEmpty()
    {
        if (elements.size() == 0) return true;
        return false;
    }

    /**
     * Removes the value at the specified zero-based index.
     *
     * @param index The index identifying the value to remove.
     */
    public void removeAt(int index)
    {
        // Subclasses that must keep a minimum size override this.
        elements.removeAt(index);
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        // The tag comes from the caller, so an implicit tag can replace the SEQUENCE tag.
        elements.encode(tag, out);
    }

    @Override
    public Asn1Tag getTag()
    {
        return tag;
    }
}
