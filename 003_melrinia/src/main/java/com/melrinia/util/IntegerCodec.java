package com.melrinia.util;

public class IntegerCodec extends ValueCodec {

    public IntegerCodec( ) {
        super(6, ValueCodec.INTEGER);
    }

    @Override
    public void writeOptional(DataNode node, ByteBuffer stream ) {
        if ( node!=null && node.isFlag() ) {
            node.setValue( readValue(stream) );
        } else {
            // Skips the four bytes of an int so later fields stay aligned.
            stream.skip(4);
        }
    }

    @Override
    public Object readValue( ByteBuffer stream ) {
        // An int is read as exactly four bytes.
        return new Integer(stream.readInt());
    }

    @Override
    public void writeValue( Object value, ByteBuffer stream ) {
        stream.writeInt(((Integer)value).intValue());
    }
}
