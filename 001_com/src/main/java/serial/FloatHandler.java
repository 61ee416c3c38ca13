/*
 * Encodes a Float as kind 8, its bits written as a four-byte int.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes Float objects.
 */
public final class FloatHandler extends TypeDescriptor {
    public FloatHandler() {
        super(8, FLOAT_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // Four bytes are skipped because writeInt always emits four.
            buffer.skip(4);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Float(Float.intBitsToFloat(buffer.readInt()));
    }

    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        // floatToIntBits collapses every NaN to one canonical pattern, so NaN payload bits are not
        // kept.
        buffer.writeInt(Float.floatToIntBits(((Float)value).floatValue()));
    }
}
