/*
 * Encodes a Long as kind 7 in eight bytes. writeTo decodes it into a present FieldNode and
 * otherwise skips it.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes Long objects.
 */
public final class LongHandler extends TypeDescriptor {
    public LongHandler() {
        super(7, LONG_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // The eight-byte skip matches writeLong's output width.
            buffer.skip(8);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Long(buffer.readLong());
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeLong(((Long)value).longValue());
    }
}
