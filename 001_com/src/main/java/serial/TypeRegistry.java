/*
 * Maps classes and class names to TypeDescriptor instances. Thirteen built-in descriptors sit in a
 * fixed array reachable by index, and all but indexes 0 and 2 are also filed by class name, the
 * boxable ones under both primitive and wrapper names. Any other class gets a descriptor built on
 * first request, cached in the same name table and reused afterwards; an ordinary class's
 * descriptor recursively looks up one for each public instance field.
 */
package serial;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

public final class TypeRegistry {
    /**
     * Array positions are the indexes getByIndex takes and the name table below refers to;
     * inserting or reordering entries shifts both.
     */
    private static TypeDescriptor[] TYPES = null;

    static {
        TYPES = new TypeDescriptor[] {
                new NullHandler(), new BooleanHandler(false),
                new BooleanHandler(true), new ByteHandler(),
                new ShortHandler(), new CharacterHandler(),
                new IntegerHandler(), new LongHandler(), new FloatHandler(),
                new DoubleHandler(), new StringHandler(), new DateHandler(),
                new BigDecimalSerializer2() };
    }

    /**
     * Shared by all callers and grows as new classes are described; Hashtable makes each single
     * get, put or remove synchronized.
     */
    private static Hashtable TYPES_BY_NAME = null;

    static {
        TYPES_BY_NAME = new Hashtable();

        // Boolean names map to index 1 only; indexes 0 and 2 are reachable only through
        // getByIndex.
        TYPES_BY_NAME.put(TypeDescriptor.BOOLEAN_PRIMITIVE.getName(), TYPES[1]);
        TYPES_BY_NAME.put(TypeDescriptor.BOOLEAN_CLASS.getName(), TYPES[1]);

        TYPES_BY_NAME.put(TypeDescriptor.BYTE_PRIMITIVE.getName(), TYPES[3]);
        TYPES_BY_NAME.put(TypeDescriptor.BYTE_CLASS.getName(), TYPES[3]);

        TYPES_BY_NAME.put(TypeDescriptor.SHORT_PRIMITIVE.getName(), TYPES[4]);
        TYPES_BY_NAME.put(TypeDescriptor.SHORT_CLASS.getName(), TYPES[4]);

        TYPES_BY_NAME.put(TypeDescriptor.CHAR_PRIMITIVE.getName(), TYPES[5]);
        TYPES_BY_NAME.put(TypeDescriptor.CHARACTER_CLASS.getName(), TYPES[5]);

        TYPES_BY_NAME.put(TypeDescriptor.INT_PRIMITIVE.getName(), TYPES[6]);
        TYPES_BY_NAME.put(TypeDescriptor.INTEGER_CLASS.getName(), TYPES[6]);

        TYPES_BY_NAME.put(TypeDescriptor.FLOAT_PRIMITIVE.getName(), TYPES[8]);
        TYPES_BY_NAME.put(TypeDescriptor.FLOAT_CLASS.getName(), TYPES[8]);

        TYPES_BY_NAME.put(TypeDescriptor.LONG_PRIMITIVE.getName(), TYPES[7]);
        TYPES_BY_NAME.put(TypeDescriptor.LONG_CLASS.getName(), TYPES[7]);

        TYPES_BY_NAME.put(TypeDescriptor.DOUBLE_PRIMITIVE.getName(), TYPES[9]);
        TYPES_BY_NAME.put(TypeDescriptor.DOUBLE_CLASS.getName(), TYPES[9]);

        TYPES_BY_NAME.put(TypeDescriptor.BIG_DECIMAL_CLASS.getName(), TYPES[12]);

        TYPES_BY_NAME.put(TypeDescriptor.DATE_CLASS.getName(), TYPES[11]);

        TYPES_BY_NAME.put(TypeDescriptor.STRING_CLASS.getName(), TYPES[10]);
    }

    private TypeRegistry() {
    }

    /**
     * Valid indexes are 0 to 12; others throw ArrayIndexOutOfBoundsException.
     */
    public static TypeDescriptor getByIndex(int index) {
        return TYPES[index];
    }

    /**
     * A null object throws NullPointerException.
     */
    public static TypeDescriptor forObject(Object object) {
        return forClass(object.getClass());
    }

    /**
     * Names not yet in the table are loaded with Class.forName, so they use Class.getName
     * spelling, e.g. "[I" for an int array; an unloadable name becomes a SerialException with the
     * ClassNotFoundException as cause.
     */
    public static TypeDescriptor forName(String name) {
        TypeDescriptor result = null;

        try {
            if ((result = (TypeDescriptor) TYPES_BY_NAME.get(name)) != null) {
                return result;
            }

            return createDescriptor(Class.forName(name));
        } catch (ClassNotFoundException cause) {
            throw new SerialException("", cause);
        }
    }

    public static TypeDescriptor forClass(Class clazz) {
        TypeDescriptor result = null;

        if ((result = (TypeDescriptor) TYPES_BY_NAME.get(clazz.getName())) != null) {
            return result;
        } else {
            return createDescriptor(clazz);
        }
    }

    private static TypeDescriptor createDescriptor(Class clazz) {
        // Arrays are split by component type into PrimitiveArrayHandler or ObjectArrayHandler and
        // cached under the array's name, without resolving the component here.
        if (clazz.isArray()) {
            PrimitiveArrayHandler primitiveArrayHandler;
            ObjectArrayHandler objectArrayHandler;
            Class componentType = clazz.getComponentType();

            if (componentType.isPrimitive()) {
                TYPES_BY_NAME.put(clazz.getName(), primitiveArrayHandler = new PrimitiveArrayHandler(clazz));

                return primitiveArrayHandler;
            }

            TYPES_BY_NAME.put(clazz.getName(), objectArrayHandler = new ObjectArrayHandler(clazz));

            return objectArrayHandler;
        } else {
            ReflectObjectHandler objectHandler = new ReflectObjectHandler(clazz);

            // registered before its fields are resolved so that self-references find it
            TYPES_BY_NAME.put(clazz.getName(), objectHandler);

            try {
                // getFields returns public fields only, including inherited ones; other fields are
                // never described.
                Field[] fields = clazz.getFields();
                Vector infoList = new Vector(fields.length);
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    int mods = field.getModifiers();

                    // Static, final and transient fields are skipped; every remaining field's type
                    // goes through forClass, which may build and cache further descriptors.
                    if (!Modifier.isStatic(mods) && !Modifier.isFinal(mods) && !Modifier.isTransient(mods)) {
                        infoList.addElement(new FieldInfo(field, forClass(field.getType())));
                    }
                }

                objectHandler.loadFields(infoList);

                return objectHandler;
            } catch (Exception cause) {
                // Only this class's entry is removed; descriptors already cached for its field
                // types stay registered.
                TYPES_BY_NAME.remove(clazz.getName());

                throw new SerialException("", cause);
            }
        }
    }
}
