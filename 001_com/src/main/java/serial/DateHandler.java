/*
 * Encodes a java.util.Date as kind 11: eight bytes holding the millisecond value from getTime.
 */
package serial;

import java.util.Date;

/**
 * This kind of TypeDescriptor serializes Date objects.
 */
public final class DateHandler extends TypeDescriptor {
    public DateHandler() {
        super(11, DATE_CLASS);
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            // Skipping those eight bytes lets an absent or unwanted date be passed over without
            // building a Date.
            buffer.skip(8);
            return;
        }
        Object value = readFrom(buffer);
        node.value = value;
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        return new Date(buffer.readLong());
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        buffer.writeLong(((Date)value).getTime());
    }
}
