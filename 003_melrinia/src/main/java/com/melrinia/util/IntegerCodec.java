/*
 * Encodes Integer values through the buffer's int methods. decodeInto stores the decoded value on
 * a node whose flag is set, or else skips four bytes instead of reading them.
 */
package com.melrinia.util;

public class IntegerCodec extends ValueCodec {

    public IntegerCodec( ) {
        super(6, ValueCodec.INT_WRAPPER);
    }

    @Override
    public void decodeInto(DataNode node, ByteBuffer stream ) {
        if ( node!=null && node.isFlag() ) {
            node.setValue( decode(stream) );
        } else {
            stream.skip(4);
        }
    }

    @Override
    public Object decode( ByteBuffer stream ) {
        return new Integer(stream.readInt());
    }

    @Override
    public void encode( Object value, ByteBuffer stream ) {
        stream.writeInt(((Integer)value).intValue());
    }
}
