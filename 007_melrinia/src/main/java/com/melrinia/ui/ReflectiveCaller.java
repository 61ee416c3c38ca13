package com.melrinia.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads fields and calls methods on a wrapped target by name through reflection, lifting access
 * checks and searching from the target's class up through its superclasses. When the target is
 * itself a Class object, lookups run on that class, so static members can be reached. Methods are
 * matched by name and argument count, then by argument types, with primitive parameters accepting
 * their wrapper types. Reflective failures come back as an unchecked RuntimeException.
 */
class ReflectiveCaller
{
  private final Object target;

  ReflectiveCaller(Object obj)
  {
    this.target = obj;
  }

  Object getFieldValue(String name)
  {
    return readField(this.target
        , name
    );
  }

  Object invokeNoArgs(String name)
  {
    return invokeMethod(name, this.target, EMPTY_ARGS);
  }

  String invokeForString(String name)
  {
    return (String) invokeMethod(name, this.target, EMPTY_ARGS);
  }

  boolean invokeForBoolean(String name)
  {
    Boolean ret =
        (Boolean) invokeMethod(name, this.target, EMPTY_ARGS);
    // A method that returns null reads as false.
    return ret == null ? false : ret.booleanValue();
  }

  Object invokeWithArg(String name, Object arg)
  {
    return invokeMethod(name, this.target,
        new Object[]{arg});
  }

  static ReflectiveCaller createInstance(String className)
  {
    try
    {
      // Needs a no-argument constructor; any loading or instantiation failure is rethrown
      // unchecked.
      return new ReflectiveCaller(Class.forName(className).newInstance());
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private static Object readField(Object what, String fieldName)
  {
    if(what == null)
    {
      throw new IllegalArgumentException("Объект в котором ищется значение не может быть null");
    }

    Class clazz = classOf(what);

    while(clazz != null)
    {
      try
      {
        // Only fields declared by each class are checked, so every miss climbs to the superclass;
        // passing Object without a hit ends in a RuntimeException.
        Field fld = clazz.getDeclaredField(fieldName);
        fld.setAccessible(true);
        return fld.get(what);
      }
      catch(NoSuchFieldException notFound)
      {
        clazz = clazz.getSuperclass();
      }
      catch(Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    throw new RuntimeException("Поле " +
        fieldName + " не найдено");
  }

  private static Object invokeMethod(String methodName, Object what, Object[] args)
  {
    Class clazz = classOf(what);

    // The first hit wins, so a subclass declaration is found before a superclass one, and
    // overloads of equal arity in one class follow getDeclaredMethods order.
    Method m = findMethod(clazz, methodName, args);
    if(m == null)
    {
      throw new RuntimeException("Метод " + methodName + " не найден в классе " + clazz);
    }

    try
    {
      return m.invoke(what, args);
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private static Method findMethod(Class clazz, String name, Object[] args)
  {
    while(true)
    {
      Method[] methods = clazz.getDeclaredMethods();

      for(int i = 0; i < methods.length; i++)
      {
        Method m = methods[i];
        if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
        {
          if(!m.isAccessible())
            m.setAccessible(true);

          // With no arguments, the first same-named zero-parameter method is taken without any
          // type check.
          if(args.length == 0 || argumentsMatch(m.getParameterTypes(), args))
            return m;
        }
      }

      if(((clazz = clazz.getSuperclass())) == null)
        break;
    }
    return null;
  }

  private static Class classOf(Object what)
  {
    return (what instanceof Class ? (Class) what : what.getClass());
  }

  private static boolean argumentsMatch(Class[] argTypes, Object[] args)
  {
    int matched = 0;

    for(int i = 0; i < argTypes.length; i++)
    {
      // A null argument fits any reference parameter but never a primitive one, which cannot hold
      // null.
      if(args[i] == null && argTypes[i].isPrimitive())
        return false;

      // For an int parameter wrapPrimitive gives Integer, so an Integer argument counts as a
      // match.
      if(args[i] == null || wrapPrimitive(argTypes[i]).isAssignableFrom(args[i].getClass()))
        matched++;
    }

    return matched == argTypes.length;
  }

  private static Class wrapPrimitive(Class type)
  {
    return type.isPrimitive() ? (Class) PRIMITIVE_WRAPPERS.get(type) : type;
  }

  /**
   * Shared by every no-argument call; being empty, it holds nothing a callee could change.
   */
  private static Object[] EMPTY_ARGS = new Object[0];
  private static final Map PRIMITIVE_WRAPPERS = new HashMap();

  static
  {
    PRIMITIVE_WRAPPERS.put(boolean.class, Boolean.class);
    PRIMITIVE_WRAPPERS.put(byte.class, Byte.class);
    PRIMITIVE_WRAPPERS.put(char.class, Character.class);
    PRIMITIVE_WRAPPERS.put(double.class, Double.class);
    PRIMITIVE_WRAPPERS.put(float.class, Float.class);
    PRIMITIVE_WRAPPERS.put(int.class, Integer.class);
    PRIMITIVE_WRAPPERS.put(long.class, Long.class);
    PRIMITIVE_WRAPPERS.put(short.class, Short.class);
    PRIMITIVE_WRAPPERS.put(void.class, Void.class);
  }

}
