/*
 * Hands out ValueCodec instances by index, by object, by class or by class name. A static table
 * holds thirteen built-in codecs, and a shared name map links primitive and wrapper names,
 * BigDecimal, Date and String to them. Lookups that miss the map fall through to createType, which
 * builds an array, content or bean codec and stores it in the same map. Later lookups of that
 * class then return the cached instance.
 */
package com.melrinia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Фабрика типов. По заданному имени класса выделяет тип для этого класса.
 * <p/>
 * Классы, типы которых предопределены:<br>
 * <dl compact>
 * <dt>null</dt><dd>NullCodec</dd>
 * <dt>java.lang.Boolean, <i>boolean</i></dt><dd>BooleanCodec</dd>
 * <dt>java.lang.Byte, <i>byte</i></dt><dd>ByteCodec</dd>
 * <dt>java.lang.Short, <i>short</i></dt><dd>ShortSerializer</dd>
 * <dt>java.lang.Character, <i>char</i></dt><dd>CharacterSerializer</dd>
 * <dt>java.lang.Integer, <i>int</i></dt><dd>IntegerCodec</dd>
 * <dt>java.lang.Long, <i>long</i></dt><dd>LongCodec</dd>
 * <dt>java.lang.Float, <i>float</i></dt><dd>FloatCodec</dd>
 * <dt>java.lang.Double, <i>double</i></dt><dd>DoubleSerializer</dd>
 * <dt>java.lang.String</dt><dd>StringFieldType</dd>
 * <dt>java.util.Date</dt><dd>DateCodec</dd>
 * <dt>java.math.BigDecimal</dt><dd>DecimalCodec</dd>
 * </dl>
 * <p/>
 * Для других классов типы будут созданы автоматически:<br>
 * <dl compact>
 * <dt><i>массив примитивов</i></dt><dd>PrimitiveArraySerializer<dd>
 * <dt><i>прочие массивы</i></dt><dd>ArrayCodec<dd>
 * <dt>com.melrinia.document.DefaultContent</dt><dd>ContentConverter<dd>
 * <dt><i>прочие классы</i></dt><dd>BeanCodec<dd>
 * </dl>
 *
 * @see NullCodec
 * @see BooleanCodec
 * @see ByteCodec
 * @see ShortSerializer
 * @see CharacterSerializer
 * @see IntegerCodec
 * @see LongCodec
 * @see FloatCodec
 * @see DoubleSerializer
 * @see StringFieldType
 * @see DateCodec
 * @see DecimalCodec
 * @see PrimitiveArraySerializer
 * @see ArrayCodec
 * @see ContentConverter
 * @see BeanCodec
 */

@SuppressWarnings({"unchecked"})
public class CodecFactory {
  // Built-in codecs at fixed positions that getTypeAt and the name map below rely on; for example,
  // index 6 is the int codec. Indexes 0 and 2 are reached only through getTypeAt, since no name
  // maps to them.
  private static ValueCodec[] values = null;
  // Class name to codec. It starts with the built-in names and grows with every codec that
  // createType builds.
  private static Hashtable typesByName = null;

  static {
    values = new ValueCodec[13];
    values[0] = new NullCodec();
    values[1] = new BooleanCodec(false);
    values[2] = new BooleanCodec(true);
    values[3] = new ByteCodec();
    values[4] = new ShortSerializer();
    values[5] = new CharacterSerializer();
    values[6] = new IntegerCodec();
    values[7] = new LongCodec();
    values[8] = new FloatCodec();
    values[9] = new DoubleSerializer();
    values[10] = new StringFieldType();
    values[11] = new DateCodec();
    values[12] = new DecimalCodec();
    typesByName = new Hashtable();
    typesByName.put(ValueCodec.BOOLEAN_PRIMITIVE.getName(), getTypeAt(1));
    typesByName.put(ValueCodec.BOOLEAN_WRAPPER.getName(), getTypeAt(1));
    typesByName.put(ValueCodec.BYTE_PRIMITIVE.getName(), getTypeAt(3));
    typesByName.put(ValueCodec.BYTE_WRAPPER.getName(), getTypeAt(3));
    typesByName.put(ValueCodec.SHORT_PRIMITIVE.getName(), getTypeAt(4));
    typesByName.put(ValueCodec.SHORT_WRAPPER.getName(), getTypeAt(4));
    typesByName.put(ValueCodec.CHAR_PRIMITIVE.getName(), getTypeAt(5));
    typesByName.put(ValueCodec.CHAR_WRAPPER.getName(), getTypeAt(5));
    typesByName.put(ValueCodec.INT_PRIMITIVE.getName(), getTypeAt(6));
    typesByName.put(ValueCodec.INT_WRAPPER.getName(), getTypeAt(6));
    typesByName.put(ValueCodec.FLOAT_PRIMITIVE.getName(), getTypeAt(8));
    typesByName.put(ValueCodec.FLOAT_WRAPPER.getName(), getTypeAt(8));
    typesByName.put(ValueCodec.LONG_PRIMITIVE.getName(), getTypeAt(7));
    typesByName.put(ValueCodec.LONG_WRAPPER.getName(), getTypeAt(7));
    typesByName.put(ValueCodec.DOUBLE_PRIMITIVE.getName(), getTypeAt(9));
    typesByName.put(ValueCodec.DOUBLE_WRAPPER.getName(), getTypeAt(9));
    typesByName.put(ValueCodec.BIG_DECIMAL.getName(), getTypeAt(12));
    typesByName.put(ValueCodec.DATE.getName(), getTypeAt(11));
    typesByName.put(ValueCodec.STRING.getName(), getTypeAt(10));
  }

  private CodecFactory() {
  }


  /**
   * Возвращаем сериализатор по индексу
   */
  public static ValueCodec getTypeAt(final int at) {
    // There is no bounds check, so an index outside 0..12 throws ArrayIndexOutOfBoundsException.
    return values[at];
  }

  /**
   * Возвращаем сериализатор для объекта.
   */
  public static ValueCodec getTypeOf(Object value) {
    // A null value throws NullPointerException from getClass; the null codec is reachable only as
    // index 0.
    return getTypeOfClass(value.getClass());
  }

  /**
   * Возвращаем сериализатор по имени класса
   */
  public static ValueCodec getTypeByName(String name) {
    try {
      ValueCodec type = (ValueCodec) typesByName.get(name);
      if (type != null) {
        return type;
      }
      // Names missing from the map are loaded with Class.forName and built by createType, which
      // caches the result.
      return createType(Class.forName(name));
    } catch (java.lang.ClassNotFoundException ex) {
      // An unknown class name is reported on standard output, and the caller gets null instead of
      // an exception.
      System.out.println("Schema with name '" + name + "' not found");
      return null;
    }
  }

  /**
   * Возвращаем сериализаторы для классов <code>java.util.Class</code>
   */
  public static ValueCodec getTypeOfClass(Class clazz) {
    ValueCodec type = (ValueCodec) typesByName.get(clazz.getName());
    if (type == null) {
      return createType(clazz);
    }
    return type;
  }

  private static ValueCodec createType(Class clazz) {
    // Arrays of primitives and arrays of objects get different codecs: int[] gets
    // PrimitiveArraySerializer and String[] gets ArrayCodec.
    if (clazz.isArray()) {
      if (clazz.getComponentType().isPrimitive()) {
        PrimitiveArraySerializer serializer = new PrimitiveArraySerializer(clazz);
        typesByName.put(clazz.getName(), serializer);
        return serializer;
      }
      ArrayCodec serializer = new ArrayCodec(clazz);
      typesByName.put(clazz.getName(), serializer);
      return serializer;
    } else if ("com.melrinia.document.DefaultContent".equals(clazz.getName())) {
      // Loaded by name: ContentConverter builds only where com.melrinia.document.DefaultContent does.
      try {
        // The converter class is looked up by name and receives the Class through its one-argument
        // constructor; any failure is wrapped in ChainedException2 with an empty message.
        ValueCodec converter = (ValueCodec) Class.forName("com.melrinia.util.ContentConverter")
            .getConstructor(new Class[]{Class.class}).newInstance(new Object[]{clazz});
        typesByName.put(clazz.getName(), converter);
        return converter;
      } catch (Exception e) {
        throw new ChainedException2("", e);
      }
    } else {
      BeanCodec type = new BeanCodec(clazz);
      // The bean codec is cached before its fields are resolved, so a field whose type is this
      // same class finds this instance instead of recursing into createType without end.
      typesByName.put(clazz.getName(), type);
      try {
        // getFields returns public fields, inherited ones included. Static, final and transient
        // fields are left out, and each kept field gets its codec through getTypeOfClass, which
        // may build and cache further codecs.
        Field[] fv = clazz.getFields();
        Vector fields = new Vector(fv.length);
        for (int i = 0; i < fv.length; i++) {
          Field f = fv[i];
          int m = f.getModifiers();
          if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m)) {
            fields.addElement(new SortField(f, getTypeOfClass(f.getType())));
          }
        }
        type.setFields(fields);
      } catch (Exception e) {
        // Only this class's entry is dropped on failure; codecs already created for its field
        // types stay cached.
        typesByName.remove(clazz.getName());
        throw new ChainedException2("", e);
      }
      return type;
    }
  }
}
