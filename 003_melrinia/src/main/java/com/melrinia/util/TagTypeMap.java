/*
 * Describes a SEQUENCE as an ordered list of bindings and decodes one from a stream. Each binding
 * holds an optional tag, a component decoder, and either an optional flag or a default value.
 * decode reads the outer header and then walks the bindings in order. It matches the next
 * element's tag, decodes with that binding's decoder and subtracts the bytes used from the
 * remaining length. A missing element becomes null when optional, the default when one exists, and
 * an error otherwise.
 */
package com.melrinia.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class TagTypeMap implements Decoder2
{
    /**
     * Bindings in decode order; the index getters read positions in this list.
     */
    private final List items;

    public TagTypeMap()
    {
        this.items = new ArrayList();
    }

    private void addEntry(Binding entry)
    {
        items.add(entry);
    }

    private void insertEntry(Binding entry, int index)
    {
        items.add(index, entry);
    }

    public void add(Decoder2 component)
    {
        // A null tag makes decode call the component's own decode(stream) without a tag.
        addEntry(new Binding((Asn1Tag) null, component, false));
    }

    public void insert(Decoder2 component, int index)
    {
        // Inserting at an index shifts every later binding up by one.
        insertEntry(new Binding((Asn1Tag) null, component, false), index);
    }

    public void add(Asn1Tag tag, Decoder2 component)
    {
        addEntry(new Binding(tag, component, false));
    }

    public void insert(Asn1Tag tag, Decoder2 component, int index)
    {
        insertEntry(new Binding(tag, component, false), index);
    }

    public void addOptional(Decoder2 component)
    {
        addEntry(new Binding((Asn1Tag) null, component, true));
    }

    public void insertOptional(Decoder2 component, int index)
    {
        insertEntry(new Binding((Asn1Tag) null, component, true), index);
    }

    public void addOptional(Asn1Tag tag, Decoder2 component)
    {
        addEntry(new Binding(tag, component, true));
    }

    public void insertOptional(Asn1Tag tag, Decoder2 component, int index)
    {
        insertEntry(new Binding(tag, component, true), index);
    }

    public void add(Decoder2 component, TaggedEncodable defaultValue)
    {
        // A default binding is used in place of an element that is missing from the input.
        addEntry(new Binding((Asn1Tag) null, component, defaultValue));
    }

    public void insert(Decoder2 component, TaggedEncodable defaultValue, int index)
    {
        insertEntry(new Binding((Asn1Tag) null, component, defaultValue), index);
    }

    public void add(Asn1Tag tag, Decoder2 component, TaggedEncodable defaultValue)
    {
        addEntry(new Binding(tag, component, defaultValue));
    }

    public void insert(Asn1Tag tag, Decoder2 component, TaggedEncodable defaultValue, int index)
    {
        insertEntry(new Binding(tag, component, defaultValue), index);
    }

    public Asn1Tag getTag(int index)
    {
        return ((Binding) items.get(index)).getKey();
    }

    public Decoder2 getComponent(int index)
    {
        return ((Binding) items.get(index)).getScope();
    }

    public boolean isOptional(int index)
    {
        // The optional flag is kept in the binding's isFixed.
        return ((Binding) items.get(index)).isFixed();
    }

    public TaggedEncodable getDefaultValue(int index)
    {
        return ((Binding) items.get(index)).getHandler();
    }

    public int size()
    {
        return items.size();
    }

    public void clear()
    {
        items.clear();
    }

    public void removeAt(int index)
    {
        items.remove(index);
    }

    @Override
    public boolean matchesTag(Asn1Tag tag)
    {
        // Only the SEQUENCE tag is accepted.
        return tag.equals(ASN1Sequence.SEQUENCE_TAG);
    }

    @Override
    public TaggedEncodable decode(InputStream stream)
    {
        return decode(ASN1Sequence.SEQUENCE_TAG, stream);
    }

    /**
     * SneakyThrows lets checked exceptions pass out without a throws clause.
     */
    @Override
    @SneakyThrows
    public TaggedEncodable decode(Asn1Tag tag, InputStream stream)
    {
        // Declared outside the try so that the catch can name the item that failed.
        int index = 0;
        try
        {
            Asn1Object object = new Asn1Object(stream);
            // The outer element must be constructed.
            object.checkTagAndForm(tag, TagClass.CONSTRUCTED);
            // A value of -1 stands for an indefinite length, which must end with an
            // end-of-contents marker, as checked below.
            long remaining = object.getLength();
            boolean skipped = false;
            ASN1Sequence sequence = new ASN1Sequence();
            Asn1Object asn1Object = null;

            for (index = 0; index < size(); ++index)
            {
                if (remaining != 0L)
                {
                    // Reads the next element, whose tag is used for matching, only while bytes
                    // remain.
                    asn1Object = Asn1Object.decodeFrom(stream);
                }

                Binding binding = (Binding) items.get(index);

                if (remaining != 0L && !asn1Object.isEndOfContents() && binding.matches(asn1Object.getTag()))
                {
                    Decoder2 component = binding.getScope();
                    // Counts the bytes the component decoder uses, so they can be taken from the
                    // remaining length.
                    CountingInputStream2 counter = new CountingInputStream2(stream);
                    TaggedEncodable item;

                    if (binding.getKey() == null)
                    {
                        item = component.decode(counter);
                    }
                    else
                    {
                        item = component.decode(binding.getKey(), counter);
                    }

                    long itemLength = counter.getCount();

                    // Example: with 10 bytes left, a 4-byte item leaves 6; a 12-byte item throws
                    // "Item went 2 bytes past the end".
                    if (remaining != -1L)
                    {
                        if (remaining < itemLength)
                        {
                            throw new DecodingException(
                                    "Item went " + (itemLength - remaining) + " bytes past the end of" +
                                    " the ASN1Sequence");
                        }

                        remaining -= itemLength;
                    }

                    // An item is added to the result only when the binding's isActive is true.
                    if (binding.isActive())
                    {
                        if (binding.getKey() == null)
                        {
                            sequence.add(item);
                        }
                        else
                        {
                            sequence.add(binding.getKey(), item);
                        }
                    }

                    // Stepping the index back makes the same binding try the next element, so it
                    // can take several elements in a row.
                    if (binding.isMatched())
                    {
                        --index;
                        skipped = true;
                    }
                }
                else if (binding.isMatched())
                {
                    // When such a binding finds no match, nothing is added and decoding moves on.
                    skipped = true;
                }
                else if (binding.isFixed())
                {
                    // A null keeps the places in the result in line with the bindings.
                    sequence.add(null);
                }
                else
                {
                    // A required binding with no default fails; found shows "(null)" when the
                    // content is used up.
                    if (binding.getHandler() == null)
                    {
                        String found;

                        if (remaining == 0L)
                        {
                            found = "(null)";
                        }
                        else
                        {
                            found = asn1Object.getTag().toString();
                        }

                        throw new DecodingException("Missing item #" + index + ": " + "found " + found);
                    }

                    sequence.add(binding.getHandler());
                }
            }

            // Bytes left over after the last binding are an error.
            if (remaining > 0L)
            {
                throw new DecodingException("ASN1Sequence is " + remaining + " bytes longer than expected");
            }

            Asn1Assert.assertTrue(remaining == 0L || remaining == -1L);

            // An indefinite length must be followed by an end-of-contents marker.
            if (remaining == -1L && !new Asn1Object(stream).isEndOfContents())
            {
                throw new DecodingException("No end-of-contents marker");
            }

            // When no binding repeated or was passed over, the result has exactly one entry per
            // binding.
            if (!skipped)
            {
                Asn1Assert.assertTrue(index == sequence.size());
            }

            return sequence;
        }
        catch (DecodingException e)
        {
            // Adds the item number to the error and wraps it again as an ASN1Sequence error.
            e.addContext("ASN1Sequence(item #" + index + ")");
            throw new DecodingException(e, "ASN1Sequence");
        }
    }
}
