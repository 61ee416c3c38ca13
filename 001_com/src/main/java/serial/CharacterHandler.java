/*
 * Encodes a Character as kind 5, two bytes via readChar/writeChar. writeTo decodes it into a
 * present FieldNode and otherwise skips it.
 */
package serial;

/**
 * This kind of TypeDescriptor serializes Character objects.
 */
public final class CharacterHandler extends TypeDescriptor {
    public CharacterHandler() {
        super(5, CHARACTER_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // The two skipped bytes match what writeChar emits, so the next kind byte stays
            // aligned.
            buffer.skip(2);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Character(buffer.readChar());
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeChar(((Character)value).charValue());
    }
}
