/*
 * Reads and writes object arrays in a tagged binary form and reads single elements by path. Each
 * element is written as a tag byte and then its payload. A tag of 0x0C or less picks a built-in
 * codec by position. Tags from 0x0D to 0x7F use this array's element codec. A tag with bit 0x80
 * set is followed by the name of the codec. decodeInto can either store the whole array in a
 * flagged node or spread the elements over child nodes named "0", "1" and so on.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.lang.reflect.Array;

public class ArrayCodec extends ValueCodec {

    // interned string forms of small indices
    private static final String[] intStrings = new String[100];

    static {
        for (int i = 0; i < 100; i++) {
            intStrings[i] = Integer.toString( i ).intern();
        }
    }

    private ValueCodec elementCodec;

    public ArrayCodec( Class type ) {
        super( 15, type );
        // The element codec is looked up once from the array's component type and reused for every
        // element of that exact class.
        elementCodec = CodecFactory.getTypeOfClass( type.getComponentType() );
    }

    /**
     * Callers pass only non-negative loop indices, so the cached branch covers 0 to 99 and larger
     * indices are formatted fresh.
     */
    private static String intToString( int value ) {
        if (value < 100) {
            return intStrings[value];
        } else {
            return Integer.toString( value );
        }
    }

    @Override
    public void decodeInto( DataNode node, ByteBuffer buffer ) {
        if (node != null && node.isFlag()) {
            // The start position is saved so the same bytes can be read a second time, element by
            // element, into the child nodes.
            int index = buffer.getPosition();
            node.setValue( decode( buffer ) );
            // without children the whole value is enough; otherwise reread the elements
            if (node.getChildCount() == 0) {
                return;
            }
            buffer.setPosition( index );
        }
        encodeElements( node, buffer );
    }

    /**
     * Despite its name, this reads the elements. It matches the i-th element to the child named i,
     * and a null node or a missing child still consumes the element's bytes.
     */
    private void encodeElements( DataNode node, ByteBuffer buffer ) {
        int count = buffer.readInt();
        for (int i = 0; i < count; i++) {
            DataNode child = node == null ? null : node.getChild( intToString( i ) );

            int code = buffer.readUnsignedByte();
            if (code <= 0x0C) {
                CodecFactory.getTypeAt( code ).decodeInto( child, buffer );
            } else if (code < 0x0080) {
                elementCodec.decodeInto( child, buffer );
            } else {
                ValueCodec vc = CodecFactory.getTypeByName( buffer.readString() );
                vc.decodeInto( child, buffer );
            }
        }
    }

    @Override
    public Object decode( ByteBuffer buffer ) {
        int count = buffer.readInt();
        // Array.newInstance builds an array of the element type, so the cast to Object[] needs a
        // reference component type.
        Object[] result = (Object[])Array.newInstance(elementCodec.getType(), count);
        for (int i = 0; i < count; i++) {
            int code = buffer.readUnsignedByte();
            if (code <= 0x0C) {
                result[i] = CodecFactory.getTypeAt( code ).decode( buffer );
            } else if (code < 0x0080) {
                result[i] = elementCodec.decode( buffer );
            } else {
                ValueCodec vc = CodecFactory.getTypeByName( buffer.readString() );
                result[i] = vc.decode( buffer );
            }
        }
        return result;
    }


    @Override
    public void encode( Object object, ByteBuffer buffer ) {
        Object[] array = (Object[]) object;

        int size = array.length;
        buffer.writeInt( size );

        for (int i = 0; i < size; i++) {
            Object element = array[i];
            if (element == null) {
                buffer.writeUnsignedByte( 0 );
                continue;
            }
            ValueCodec vc;
            // Only an exact class match uses the element codec; subclasses go through a lookup by
            // value.
            if (element.getClass() == elementCodec.getType()) {
                vc = elementCodec;
            } else {
                vc = CodecFactory.getTypeOf( element );
            }
            int code = vc.getTag();
            // An array codec that differs from the element codec is marked with its name. For
            // example, an Integer[] inside a String[] array is written as tag 15|0x80 = 0x8F
            // followed by the codec name, and decoding resolves it with getTypeByName.
            if (vc.isArray() && vc != elementCodec) {
                buffer.writeUnsignedByte( code | 0x0080 );
                buffer.writeString( vc.getName() );
            } else {
                buffer.writeUnsignedByte( code );
            }
            vc.encode( element, buffer );
        }
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public Object getValue( Object obj, FieldPath col ) {
        // The path segment is the element index. Path "2" returns element 2, and a longer path
        // hands the rest to that element's own codec.
        int index = Integer.parseInt( col.getName() );
        Object el = ((Object[])obj)[index];
        if (col.getNext() == null) {
            return el;
        }
        return CodecFactory.getTypeOf( el ).getValue( el, col.getNext() );
    }
}
