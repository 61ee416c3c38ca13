/*
 * Encodes a Short as kind 4 in two bytes. writeTo decodes it into a present FieldNode and
 * otherwise skips it.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes Short objects.
 */
public final class ShortHandler extends TypeDescriptor {
    public ShortHandler() {
        super(4, SHORT_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // Two bytes match writeShort's width, keeping the next kind byte aligned.
            buffer.skip(2);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Short(buffer.readShort());
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeShort(((Short)value).shortValue());
    }
}
