/*
 * Encodes a Byte as kind 3, one signed byte. writeTo decodes it into a present FieldNode and
 * otherwise skips it.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes Byte objects.
 */
public final class ByteHandler extends TypeDescriptor {
    public ByteHandler() {
        super(3, BYTE_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // Skipping exactly one byte leaves the buffer at the next element's kind byte.
            buffer.skip(1);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Byte(buffer.readByte());
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeByte(((Byte)value).byteValue());
    }
}
