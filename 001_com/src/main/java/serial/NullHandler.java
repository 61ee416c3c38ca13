package serial;

/**
 * The NullHandler is the special TypeDescriptor for null objects.
 */
public final class NullHandler extends TypeDescriptor {
    public NullHandler() {
        super(0, null);
    }
    
    /**
     * Kind 0 carries no data. An unwanted null needs nothing skipped, and a wanted one simply gets
     * null.
     */
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) return;
        Object value = null;
        node.value = value;
    }

    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return null;
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        // null carries no data
    }
}
