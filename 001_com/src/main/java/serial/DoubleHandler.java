/*
 * Encodes a Double as kind 9, its IEEE bit pattern written as an eight-byte long. It is rebuilt
 * with longBitsToDouble.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes Double objects.
 */
public final class DoubleHandler extends TypeDescriptor {
    public DoubleHandler() {
        super(9, DOUBLE_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // A skipped double still spans eight bytes, so the next kind byte stays aligned.
            buffer.skip(8);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Double(Double.longBitsToDouble(buffer.readLong()));
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeLong(Double.doubleToLongBits(((Double)value).doubleValue()));
    }
}
