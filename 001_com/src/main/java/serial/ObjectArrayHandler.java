/*
 * Encodes Object[] values as kind 15. setValue writes the length, then for each element a kind
 * byte and its data. readFrom rebuilds a typed array from that stream. writeTo walks the same
 * elements into FieldNode children named by decimal index, so callers can pull out single elements
 * or skip the whole array. Each element's kind byte picks its handler: 0 to 12 use the basic
 * handler at that index, 13 to 127 use the component handler, and 128 or more read a class name
 * first.
 */
package serial;

import java.lang.reflect.Array;

/**
 * This class serializes arrays of objects.   Serial array format :
 * an int giving the number of elements, then each element preceded by
 * an unsigned byte describing its kind (0 for null, with no data following).
 * Kinds with the high bit (0x80) set are followed by the element's class name
 * as a string.
 */
public final class ObjectArrayHandler extends TypeDescriptor {
    /**
     * Holds interned decimal names for indices 0 to 99, so child lookups on small arrays do not
     * allocate. For example, indexName(7) returns the cached "7", while indexName(150) builds a
     * new string.
     */
    private static final String[] indexNames = new String[100];
    
    static {
        for (int i = 0;i < 100;i++) {
            indexNames[i] = Integer.toString(i).intern();
        }
    }
    
    private static String indexName(int i) {
        return (i < 100) ? indexNames[i] : Integer.toString(i);
    }
    
    private TypeDescriptor componentHandler;
    
    public ObjectArrayHandler(Class type) {
        super(15, type);
        // The component handler is found once here and serves every element whose kind byte is 13
        // to 127.
        this.componentHandler = TypeRegistry.forClass(type.getComponentType());
    }
    
    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        if (node == null || node.present == false) {
            readElements(node, buffer);
        } else {
            // When the node has children, the array bytes are parsed twice: once to build the
            // whole value, then again from this saved position to fill each child. The reset is
            // needed because readFrom leaves the buffer after the array.
            int position = buffer.position;
            Object value = readFrom(buffer);
            node.value = value;
            if (node.children.size() != 0) {
                buffer.setPosition(position);
                readElements(node, buffer);
            }
        }
    }
    
    private void readElements(FieldNode node, ByteBuffer buffer) {
        int length = buffer.readInt();
        for (int i = 0;i < length;i++) {
            // A null node yields null children, so every element's bytes are skipped rather than
            // captured.
            FieldNode child = (node == null) ? null : node.getChild(indexName(i));
            int elementKind = buffer.readUnsignedByte();
            // For example, kind 6 uses the basic Integer handler, kind 15 uses the component
            // handler, and 0x8E (142) reads a class name first.
            if (elementKind <= 12) {
                TypeDescriptor handler = TypeRegistry.getByIndex(elementKind);
                handler.writeTo(child, buffer);
            } else if (elementKind < 128) {
                componentHandler.writeTo(child, buffer);
            } else {
                // high bit set: the handler is looked up by class name
                TypeDescriptor dSpecial = TypeRegistry.forName(buffer.readString());
                dSpecial.writeTo(child, buffer);
            }
        }
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        int length = buffer.readInt();
        TypeDescriptor handler = componentHandler;
        // Array.newInstance on the component handler's type builds the exact array class, such as
        // String[] rather than Object[].
        Object[] array = (Object[])Array.newInstance(handler.type, length);
        for (int i = 0;i < length;i++) {
            int elementKind = buffer.readUnsignedByte();
            if (elementKind <= 12) {
                array[i] = TypeRegistry.getByIndex(elementKind).readFrom(buffer);
            } else if (elementKind < 128) {
                array[i] = componentHandler.readFrom(buffer);
            } else {
                TypeDescriptor dSpecial = TypeRegistry.forName(buffer.readString());
                array[i] = dSpecial.readFrom(buffer);
            }
        }
        return array;
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        Object[] array = (Object[])value;
        int length = array.length;
        buffer.writeInt(length);
        for (int i = 0;i < length;i++) {
            Object element = array[i];
            if (element == null) {
                buffer.writeUnsignedByte(0);
            } else {
                TypeDescriptor Handler;
                // Only an exact class match picks the component handler. Subclasses and other
                // types get a handler for their runtime class.
                Handler = (element.getClass() == componentHandler.type) ? componentHandler : TypeRegistry.forObject(element);
                int kind = Handler.kind;
                // A special handler other than the component handler must carry its class name for
                // the reader. Its kind is ORed with 0x80, so kind 14 becomes 0x8E.
                if (Handler.isSpecial() && (Handler != componentHandler)) {
                    buffer.writeUnsignedByte(0x80 | kind);
                    buffer.writeString(Handler.type.getName());
                } else {
                    buffer.writeUnsignedByte(kind);
                }
                Handler.setValue(element, buffer);
            }
        }
    }

    @Override
    public final boolean isSpecial() {
        return true;
    }
    
    @Override
    public final Object getField(Object value, FieldPath fieldPath) {
        // The path segment must be a decimal index. parseInt throws NumberFormatException
        // otherwise, and an out-of-range index throws ArrayIndexOutOfBoundsException.
        int index = Integer.parseInt(fieldPath.name);
        Object[] array = (Object[])value;
        Object result = array[index];
        if (fieldPath.next == null) {  // Final object
            return result;
        } else {  // Not final, use internal object
            // Deeper path segments are delegated to the handler for the element's runtime class.
            TypeDescriptor handler = TypeRegistry.forObject(result);
            return handler.getField(result, fieldPath.next);
        }
    }
}
