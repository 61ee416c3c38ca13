/*
 * Encodes an Integer as kind 6 in four bytes. writeTo stores the decoded value in a present
 * FieldNode or skips the four bytes otherwise.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes Integer objects.
 */
public final class IntegerHandler extends TypeDescriptor {
    public IntegerHandler() {
        super(6, INTEGER_CLASS);
    }

    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // The fixed four-byte width keeps the following kind byte aligned.
            buffer.skip(4);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Integer(buffer.readInt());
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeInt(((Integer)value).intValue());
    }
}
