package serial;

/**
 * This class serializes user objects by reflection.   Serial object format :
 * an unsigned short giving the number of fields, then each field value
 * preceded by an unsigned byte describing its kind (0 for null, with no data
 * following).  Kinds with the high bit (0x80) set are followed by the value's
 * class name as a string.
 */
public final class ReflectObjectHandler extends ObjectHandler {
    /**
     * Field i in the stream is taken as fields[i] here, so the writer and the reader need the same
     * field set in the same sorted order.
     */
    public ReflectObjectHandler(Class type) {
        super(14, type);
    }

    /**
     * An unwanted object is still walked, so the buffer ends just past it. A wanted object is read
     * whole; if children were requested, the buffer is rewound to the same start and walked again
     * to fill them.
     */
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            readFields(node, buffer);
        } else {
            int position = buffer.position;
            Object value = readFrom(buffer);
            node.value = value;
            if (node.children.size() != 0) {
                buffer.setPosition(position);
                readFields(node, buffer);
            }
        }
    }
    
    /**
     * Kinds 0 to 12 use the registry, 13 to 127 use the field's own handler, and 128 and up read a
     * class name first. A null child means the field's bytes are only skipped.
     */
    private void readFields(FieldNode node, ByteBuffer buffer) {
        int nfields = buffer.readUnsignedShort();
        for (int i = 0;i < nfields;i++) {
            FieldNode child = (node == null) ? null : node.getChild(fields[i].name);
            int kind = buffer.readUnsignedByte();
            if (kind <= 12) {  // We know the kind, it's one of the basic kinds
                TypeDescriptor handler = TypeRegistry.getByIndex(kind);
                handler.writeTo(child, buffer);
            } else if (kind < 128) {  // Retrieve field handler
                fields[i].handler.writeTo(child, buffer);
            } else {
                // high bit set: the handler is looked up by class name
                TypeDescriptor dSpecial = TypeRegistry.forName(buffer.readString());
                dSpecial.writeTo(child, buffer);
            }
        }
    }
    
    /**
     * type needs a no-argument constructor that newInstance can call. Any failure, including a
     * SerialException raised inside, is rethrown wrapped with an empty message.
     */
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        try {
            Object instance = type.newInstance();
            // The stored count indexes fields directly; a count above fields.length ends in a
            // wrapped ArrayIndexOutOfBoundsException.
            int nfields = buffer.readUnsignedShort();
            for (int i = 0;i < nfields;i++) {
                FieldInfo field = fields[i];
                Object value;
                int kind = buffer.readUnsignedByte();
                if (kind <= 12) {
                    value = TypeRegistry.getByIndex(kind).readFrom(buffer);
                } else if (kind < 128) {
                    value = field.handler.readFrom(buffer);
                } else {
                    TypeDescriptor dSpecial = TypeRegistry.forName(buffer.readString());
                    value = dSpecial.readFrom(buffer);
                }
                try {
                    field.field.set(instance, value);
                } catch (IllegalAccessException e) {
                    throw new SerialException(e.getMessage());
                }
            }
            return instance;
        } catch (Exception e) {
            throw new SerialException("", e);
        }
    }
    
    /**
     * The count is written as an unsigned short, so at most 65535 fields fit.
     */
    @Override
    public final void setValue(Object instance, ByteBuffer buffer) {
        int nfields = fields.length;
        buffer.writeUnsignedShort(nfields);
        for (int i=0;i<nfields;i++) {
            FieldInfo field = fields[i];
            Object value = field.getValue(instance);
            if (value == null) {
                buffer.writeUnsignedByte(0);
            } else {
                TypeDescriptor fieldHandler;
                // Primitive fields never match here. For an int field, getType() is int.class
                // while the boxed value is an Integer, so forObject picks the handler. Values of a
                // subclass of the declared type also go through forObject.
                fieldHandler = (field.field.getType() == value.getClass()) ? field.handler : TypeRegistry.forObject(value);
                int kind = fieldHandler.kind;
                if (fieldHandler.isSpecial() && (fieldHandler != field.handler)) {  // fieldHandler depends on object's class
                    buffer.writeUnsignedByte(0x80 | kind);
                    buffer.writeString(fieldHandler.type.getName());
                } else {
                    buffer.writeUnsignedByte(kind);
                }
                fieldHandler.setValue(value, buffer);
            }
        }
    }

    @Override
    public final boolean isSpecial() {
        return true;
    }

    @Override
    public final Object getField(Object value, FieldPath fieldPath) {
        FieldInfo field = getField(fieldPath.name);
        Object field0 = field.getValue(value);
        if (fieldPath.next == null) {  // Final object
            return field0;
        } else {  // Not final, use internal object
            TypeDescriptor handler = TypeRegistry.forObject(field0);
            return handler.getField(field0, fieldPath.next);
        }
    }
}
