/*
 * Reads and writes BigDecimal values as three parts: a scale length, a byte-count length, then the
 * two's-complement bytes of the unscaled integer. decodeInto either stores the value on a node
 * whose flag is set or skips the same bytes, so the stream position moves forward in both cases.
 */
package com.melrinia.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DecimalCodec extends ValueCodec {

    public DecimalCodec( ) {
        super(12, ValueCodec.BIG_DECIMAL);
    }

    @Override
    public void decodeInto(DataNode node, ByteBuffer stream ) {
        if ( node!=null && node.isFlag() ) {
            node.setValue(readDecimal(stream));
        } else {
            skipDecimal(stream);
        }
    }

    @Override
    public Object decode( ByteBuffer stream ) {
        return readDecimal(stream);
    }

    @Override
    public void encode( Object value, ByteBuffer stream ) {
        writeDecimal((BigDecimal)value, stream);
    }

    /**
     * The scale is read first and the byte count second, which matches the order writeDecimal
     * writes them in.
     */
    private BigDecimal readDecimal( ByteBuffer buffer ) {
        int scale = buffer.readLength();
        byte[] bytes = buffer.readBytes(buffer.readLength());
        return new BigDecimal(new BigInteger(bytes), scale);
    }

    private void skipDecimal( ByteBuffer buffer ) {
        buffer.readLength();
        buffer.skip(buffer.readLength());
    }

    private void writeDecimal( BigDecimal bd, ByteBuffer buffer ) {
        // A negative scale can't be written as a length, so 1.2E+3 is stored as 1200, scale 0.
        if (bd.scale() < 0) bd = bd.setScale(0);
        buffer.writeLength(bd.scale());
        // Moving the point right by the scale gives the unscaled integer. For example, 12.34 with
        // scale 2 becomes 1234, and toByteArray turns that into the two bytes 0x04 0xD2.
        byte[] unscaled = bd.movePointRight(bd.scale()).toBigInteger().toByteArray();
        buffer.writeLength(unscaled.length);
        buffer.writeBytes(unscaled);
    }
}
