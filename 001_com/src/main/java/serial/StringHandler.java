/*
 * Encodes a String as kind 10 using the buffer's own string format.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes String objects.
 */
public final class StringHandler extends TypeDescriptor {
    public StringHandler() {
        super(10, STRING_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // The skip reads a compressed int as the byte count to pass over. It relies on
            // writeString's encoding starting with that count of following bytes.
            buffer.skip(buffer.readCompressedInt());
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return buffer.readString();
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeString((String)value);
    }
}
