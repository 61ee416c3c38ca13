package serial;

/**
 * This kind of TypeDescriptor serializes Boolean objects.
 */
public final class BooleanHandler extends TypeDescriptor {
    private Boolean value;
    
    /**
     * The value is carried by the kind itself, 1 for false and 2 for true, so no data bytes follow
     * it.
     */
    public BooleanHandler(boolean value) {
        super(value ? 2 : 1, BOOLEAN_CLASS);
        this.value = value ? Boolean.TRUE : Boolean.FALSE;
    }
    
    /**
     * Nothing is skipped for an unwanted value, since a boolean has no data bytes after its kind.
     */
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) return;
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return value;
    }
    
    /**
     * Assumes the caller has just written this handler's kind byte. For true that byte is
     * overwritten with 2; for false it is left as it is.
     */
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        boolean bv = ((Boolean)value).booleanValue();
        if (bv) {
            // step back over the kind byte already written and replace it with the "true" kind
            buffer.setPosition(buffer.position - 1);
            buffer.writeUnsignedByte(2);
        }
    }
}
