package com.melrinia.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Реестр типов-доступов к данным DTO. Кэширует описания объектов
 * 
 */
public class TypeRegistry {
    
    // доступ к типам по индексу
    private static TypeAccessor[] TYPES = null;
    // кэш доступа к поддерживаемым для передачи типам данных (+ array'ам)
    private static Hashtable TYPE_CACHE = null;
    
    private TypeRegistry() {
        // запрещаем создание экземпляров
    }
    
    /**
     * @param index индекс типа
     * @return описание типа по индексу
     */
    public static TypeAccessor byIndex(int index) {
        // No bounds check; valid indices are 0 to 12, set in the static initializer.
        return TYPES[index];
    }
    
    /**
     * @param ref образец объекта
     * @return описание типа
     */
    public static TypeAccessor forObject(Object ref) {
        // ref must not be null.
        return forClass(ref.getClass());
    }

    /**
     * Описание типа по полному имени класса. Предопределенные типы берутся
     * из кэша, для прочих описание создается и кэшируется.
     * @param name полное имя класса
     * @return описание типа
     */
    public static TypeAccessor forName(String name) {
        // возможно это базовый класс/примитив (с боксингом)
        // или массив
        try {
            // The cache key is Class.getName, so array names must use the JVM form, for example
            // "[I".
            TypeAccessor ta = (TypeAccessor) TYPE_CACHE.get(name);
            if (ta != null) {
                return ta;
            }
            // A class not in the cache is loaded and described on the first request.
            return createAccessor(Class.forName(name));
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped so callers need not declare it.
            throw new ChainedRuntimeException2("", e);
        }
    }

    /**
     * @param dtoClass класс объекта
     * @return описание типа из кэша, либо созданное заново
     */
    public static TypeAccessor forClass(Class dtoClass) {
        // These methods are not synchronized. Two threads can build accessors for the same class
        // at the same time, and the later put wins in the cache.
        TypeAccessor ta 
            = (TypeAccessor) TYPE_CACHE.get(dtoClass.getName());        
        return ta == null ? createAccessor(dtoClass) : ta;
    }
    
    /** 
     * Создание и кэширование описания типа: массива примитивов, массива
     * объектов или бина с публичными полями.
     */ 
    private static TypeAccessor createAccessor(Class dtoClass) {
        // новый тип для примитивных массивов, объектных массивов и бинов
        if (dtoClass.isArray()) {
            if (dtoClass.getComponentType().isPrimitive()) {
                PrimitiveArrayHandler pa = new PrimitiveArrayHandler(dtoClass); 
                TYPE_CACHE.put(dtoClass.getName(), pa);
                return pa;
            }
            ObjectArrayAccessor oa = new ObjectArrayAccessor(dtoClass);        
            TYPE_CACHE.put(dtoClass.getName(), oa);
            return oa;
        }                        
        
        // обычный бин, сначала регистрация, потом - поля
        BeanAccessor bean = new BeanAccessor(dtoClass);
        // The bean is cached before its fields are scanned, so a self-referencing field type finds
        // this accessor instead of recursing forever.
        TYPE_CACHE.put(dtoClass.getName(), bean);
        
        try {        
            // Only public fields are seen, including inherited ones.
            Field[] fields = dtoClass.getFields();
            // список видимых полей класса, которые подлежат сериализации
            Vector dtoFields = new Vector(fields.length);
            
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                int mods = field.getModifiers();
                // Static, final and transient fields are skipped and are not transferred.
                if (!Modifier.isStatic(mods) 
                    && !Modifier.isFinal(mods) 
                    && !Modifier.isTransient(mods)) {
                    dtoFields.addElement(
                        new FieldAccessor(field, forClass(field.getType()))
                    );
                }
            }
            bean.setFields(dtoFields);
        } catch (Exception e) {
            // при ошибке убираем недостроенное описание из кэша
            TYPE_CACHE.remove(dtoClass.getName());
            throw new ChainedRuntimeException2("", e);
        }
        
        return bean;
    }
    
    static {    
        // The index positions are part of the format and must not be reordered. Slot 2 is a second
        // boolean accessor that the name cache does not use.
        TYPES = new TypeAccessor[13];
        TYPES[0] = new ObjectAccessor();
        TYPES[1] = new BooleanAccessor(false);
        TYPES[2] = new BooleanAccessor(true);
        TYPES[3] = new IntAccessor();
        TYPES[4] = new LongAccessor();
        TYPES[5] = new FloatAccessor();
        TYPES[6] = new DoubleAccessor();
        TYPES[7] = new CharAccessor();
        TYPES[8] = new ShortAccessor();
        TYPES[9] = new ByteAccessor();
        TYPES[10] = new DateAccessor();
        TYPES[11] = new BigDecimalAccessor();
        TYPES[12] = new StringArrayAccessor();

        // The cache must be filled before any forName or forClass call; those methods fail with a
        // NullPointerException until this block has run.
        TYPE_CACHE = new Hashtable();

        // примитивные типы
        TYPE_CACHE.put(TypeAccessor.BOOLEAN_PRIMITIVE.getName(), byIndex(1));
        TYPE_CACHE.put(TypeAccessor.BOOLEAN_WRAPPER.getName(), byIndex(1));
        TYPE_CACHE.put(TypeAccessor.INT_PRIMITIVE.getName(), byIndex(3));
        TYPE_CACHE.put(TypeAccessor.INT_WRAPPER.getName(), byIndex(3));        
        TYPE_CACHE.put(TypeAccessor.LONG_PRIMITIVE.getName(), byIndex(4));
        TYPE_CACHE.put(TypeAccessor.LONG_WRAPPER.getName(), byIndex(4));
        TYPE_CACHE.put(TypeAccessor.FLOAT_PRIMITIVE.getName(), byIndex(5));
        TYPE_CACHE.put(TypeAccessor.FLOAT_WRAPPER.getName(), byIndex(5));
        TYPE_CACHE.put(TypeAccessor.DOUBLE_PRIMITIVE.getName(), byIndex(6));
        TYPE_CACHE.put(TypeAccessor.DOUBLE_WRAPPER.getName(), byIndex(6));
        TYPE_CACHE.put(TypeAccessor.SHORT_PRIMITIVE.getName(), byIndex(8));
        TYPE_CACHE.put(TypeAccessor.SHORT_WRAPPER.getName(), byIndex(8));
        TYPE_CACHE.put(TypeAccessor.CHAR_PRIMITIVE.getName(), byIndex(7));
        TYPE_CACHE.put(TypeAccessor.CHAR_WRAPPER.getName(), byIndex(7));
        TYPE_CACHE.put(TypeAccessor.BYTE_PRIMITIVE.getName(), byIndex(9));
        TYPE_CACHE.put(TypeAccessor.BYTE_WRAPPER.getName(), byIndex(9));
        
        TYPE_CACHE.put(TypeAccessor.STRING_ARRAY.getName(), byIndex(12));
        
        // прочие базовые типы
        TYPE_CACHE.put(TypeAccessor.BIG_DECIMAL.getName(), byIndex(11));
        TYPE_CACHE.put(TypeAccessor.DATE.getName(), byIndex(10));
    }
}
