/*
 * Chooses among overloaded methods or constructors by scoring how well each argument fits each
 * parameter type, then converts arguments to the chosen types. argumentKind sorts values into
 * null, string, number, boolean, struct or list kinds; scoreArgument maps a kind and a target type
 * to a score where lower is better and NO_MATCH rules a candidate out; convertArgument applies the
 * matching conversion, passing numeric narrowing to convertToWrapper and clampedLong. Failed
 * conversions throw RuntimeException through throwConversionError, and describeStruct builds
 * accessor objects for a class's public methods and constructors.
 */
package com.melrinia.ui;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

class ValueConverter {
  /**
   * Value kinds used as the switch labels of scoreArgument and convertArgument.
   */
  private static final int TYPE_NULL = 1;
  private static final int TYPE_BOOLEAN = 2;
  private static final int TYPE_NUMBER = 3;
  private static final int TYPE_STRING = 4;
  private static final int TYPE_CLASS = 5;
  private static final int TYPE_LIST = 6;
  private static final int TYPE_STRUCT = 7;

  /**
   * SCORE_EXACT sits below SCORE_BEST, so a number or list that is already an instance of a
   * non-primitive parameter type beats every converted fit.
   */
  static private final int SCORE_BEST = 1;
  static private final int SCORE_EXACT = 0;

  //no conversion possible; also the starting value of a best score
  final private static int NO_MATCH = 99;

  /**
   * Keeps the lowest total score among candidates whose parameter count equals the argument count;
   * ties keep the earliest, and null comes back when no candidate scores below NO_MATCH.
   */
  public static Method findBestMethod(Object[] inputArray, Method[] none) {
    int size = inputArray.length;
    int best = NO_MATCH;
    Method bestMethod = null;
    
    for (int i = 0; i < none.length; i++) {
      Class[] temp = none[i].getParameterTypes();
      if (temp.length != size) continue;
      // Scoring is skipped here because scoreArguments returns NO_MATCH for an empty list.
      if (size == 0) return none[i];

      int score = scoreArguments(inputArray, temp);

      if (score < best) {
        best = score;
        bestMethod = none[i];
      }
    }
    return bestMethod;
  }

  /**
   * Same selection as findBestMethod, over constructors.
   */
  public static Constructor findBestConstructor(Object input[], Constructor[] none) {
    int size = input.length;
    int best = NO_MATCH;
    Constructor bestConstruct = null;
    
    for (int i = 0; i < none.length; i++) {
      Class[] temp = none[i].getParameterTypes();
      if (temp.length != size) continue;

      if (size == 0) return none[i];

      int score = scoreArguments(input, temp);

      if (score < best) {
        best = score;
        bestConstruct = none[i];
      }
    }
    return bestConstruct;
  }

  /**
   * Sums per-argument scores, and one NO_MATCH rules out the whole candidate. Example: a String
   * for a String parameter (1) plus an Integer for an int parameter (1 + 1 + 4 = 6) totals 7.
   */
  private static int scoreArguments(Object[] temp, Class[] type) {
    int result = NO_MATCH;
    for (int i = 0; i < type.length; ++i) {
      int score = scoreArgument(temp[i], type[i]);

      if (score == NO_MATCH) {
        result = NO_MATCH;
        break;
      }
      else if (result == NO_MATCH)
        result = score;
      else
        result += score;
    }

    return result;
  }

  //lower score means a better match
  private static int scoreArgument(Object value, Class dest) {
    int sourceType = argumentKind(value);

    switch (sourceType) {
    case TYPE_NULL:
      if (!dest.isPrimitive()) return SCORE_BEST;
      break;

    case TYPE_STRING:
      // A String prefers String (1), then a supertype such as Object or CharSequence (2), then
      // char (3), then other numeric primitives (4); boolean and other types do not match.
      if (dest == String.class) return SCORE_BEST;
      else if (dest.isInstance(value)) return SCORE_BEST + 1;
      else if (dest.isPrimitive()) {
        if (dest == char.class) return SCORE_BEST + 2;
        else if (dest == boolean.class) break;
        else return SCORE_BEST + 3;
      }
      break;
    
    // Example scores: double 2, float 4, long 5, int 6, short 7, char 8, byte 9; a parameter the
    // value is already an instance of scores 0, another Number subclass 1, String 9.
    case TYPE_NUMBER:
      if (dest.isPrimitive()) {
        if (dest == double.class) return SCORE_BEST + 1;
        else if (dest == boolean.class) break;
        else return SCORE_BEST + 1 + primitiveRank(dest);
      }
      else if (dest.isInstance(value)) return SCORE_EXACT;
      else if (java.lang.Number.class.isAssignableFrom(dest)) 
        return SCORE_BEST;
      else if (dest == String.class)
        return SCORE_BEST + 8;
      else if (dest == Object.class)
        return SCORE_BEST + 9;
      break;
    
    // A Boolean fits boolean (1), Boolean (2), Object (3) and String (4), and nothing else.
    case TYPE_BOOLEAN:
      if (dest == boolean.class)
        return SCORE_BEST;
      else if (dest == Boolean.class)
        return SCORE_BEST + 1;
      else if (dest == Object.class)
        return SCORE_BEST + 2;
      else if (dest == String.class)
        return SCORE_BEST + 3; 
      break;
    
    case TYPE_CLASS:
      if (dest == Class.class)
        return SCORE_BEST;
      else if (dest == Object.class)
        return SCORE_BEST + 2;
      else if (dest == String.class)
        return SCORE_BEST + 3;
      break;

    // A QualifiedName or NamedFunction fits a QualifiedName type it is an instance of (1), Object
    // (2), String (3), a one-method interface when it is a FunctionObject (1), and a non-boolean
    // primitive at 3 plus its rank.
    case TYPE_STRUCT:
      if (QualifiedName.class.isAssignableFrom(dest))
        if (dest.isInstance(value)) return SCORE_BEST;

      if (dest == Object.class) return SCORE_BEST + 1;
      if (dest == String.class) return SCORE_BEST + 2;
      
      if (dest.isInterface()) {
        if (value instanceof FunctionObject &&
            dest.getMethods().length == 1) //and only one method
          return SCORE_BEST;
      }
      else if (dest.isPrimitive()) {
        if (dest == boolean.class) break;
        else return SCORE_BEST + 2 + primitiveRank(dest);
      }
      break;
    
    // An instance of the parameter type scores 0, a Map for an interface with methods 1, String 2,
    // a List for an array 3, and a non-boolean primitive 3 plus its rank.
    case TYPE_LIST:
      Object valueObject = value;
      if (dest.isInstance(valueObject))
        return SCORE_EXACT;
      else if (dest.isInterface() && valueObject instanceof java.util.Map
               && dest.getMethods().length != 0)
        return SCORE_BEST;
      else if (dest == String.class)
        return SCORE_BEST + 1;
      else if (dest.isArray() && valueObject instanceof java.util.List)
        return SCORE_BEST + 2;
      else if (dest.isPrimitive() && dest != boolean.class) {
        return SCORE_BEST + 2 + primitiveRank(dest);
      }
      break;
    }

    return NO_MATCH;
  }

  /**
   * Ranks primitive targets from double (1) to byte (7); boolean gets NO_MATCH and any other class
   * 8.
   */
  static int primitiveRank(Class dest) {
    if (dest == double.class) return 1;
    else if (dest == float.class) return 2;
    else if (dest == long.class) return 3;
    else if (dest == int.class) return 4;
    else if (dest == short.class) return 5;
    else if (dest == char.class) return 6;
    else if (dest == byte.class) return 7;
    else if (dest == boolean.class) return NO_MATCH;

    return 8;
  }

  /**
   * Any object that is not a String, Number, Boolean, QualifiedName or NamedFunction, Map and List
   * included, is treated as TYPE_LIST.
   */
  private static int argumentKind(Object value) {
    if (value == null) return TYPE_NULL;

    if (value instanceof String) return TYPE_STRING;
    if (value instanceof java.lang.Number) return TYPE_NUMBER;
    if (value instanceof Boolean) return TYPE_BOOLEAN;

    if (value instanceof QualifiedName) return TYPE_STRUCT;
    else if (value instanceof NamedFunction) return TYPE_STRUCT;
    return TYPE_LIST;        
  }

  /**
   * Copy-on-write: the array is cloned at the first element whose conversion yields a different
   * object, so the caller's array is never modified and is returned itself when nothing changes.
   * type must be at least as long as inputArray.
   */
  public static Object[] convertArguments(Object[] inputArray, Class[] type) {
    int size = inputArray.length;
    Object src, dest;
    Object[] outputArray = inputArray;
    
    for (int i = 0; i < size; i++) {
      src = inputArray[i];
      dest = convertArgument(inputArray[i], type[i]);

      if (dest != src) {
        if (outputArray == inputArray)
          inputArray = (Object[]) inputArray.clone();
        inputArray[i] = dest;
      }
    }

    return inputArray;
  }


  /**
   * Same copy-on-write pass, turning each Number into a BigDecimal.
   */
  public static Object[] toBigDecimalArray(Object[] inputArray) {
    int size = inputArray.length;
    Object src, dest;
    Object[] outputArray = inputArray;
    
    for (int i = 0; i < size; i++) {
      src = inputArray[i];
      dest = toBigDecimal(inputArray[i]);

      if (dest != src) {
        if (outputArray == inputArray)
          inputArray = (Object[]) inputArray.clone();
        inputArray[i] = dest;
      }
    }

    return inputArray;
  }

  /**
   * Goes through toString, so Double 0.1 becomes BigDecimal 0.1; a NaN or infinite double makes
   * the BigDecimal constructor throw NumberFormatException.
   */
  public static Object toBigDecimal(Object value) {
    switch (argumentKind(value)) {
    case TYPE_NUMBER:
      if (value instanceof BigDecimal) return value;

      String s = value.toString();
      return new BigDecimal(s);

    default:
      return value;
    }
  }

  /**
   * Values already instances of destType are returned unchanged, except a QualifiedName, which
   * always enters the switch and comes back as its toString.
   */
  public static Object convertArgument(Object source, Class destType) {
    Object value = source;

    //convert if value is null, a QualifiedName or incompatible with the target type
    
    if (value == null || QualifiedName.class.isInstance(value) 
        || !destType.isInstance(source)) { 
      
      switch (argumentKind(source)) {
      case TYPE_NULL:
        //If not primitive leave it as null
        if (destType.isPrimitive()) {
          throwConversionError(value, destType);
        }
        return null;

      case TYPE_BOOLEAN:
        if (destType == boolean.class
            || destType == Boolean.class
            || destType == Object.class) return value;
        else if (destType == String.class)
          return value.toString();
        
        throwConversionError(value, destType);
        break;
    
      // A one-character string becomes that Character; other strings for char or numeric targets
      // are parsed by convertToWrapper, so "65" to char gives 'A' and "12.7" to int gives 12.
      case TYPE_STRING:
        if (destType == String.class || destType.isInstance(value)) 
          return value;
        else if (destType == char.class || destType == Character.class) {
          if (((String) value).length() == 1)
            return new Character(((String) value).charAt(0));
          else
            return convertToWrapper(destType, value);
        }
        else if (destType.isPrimitive() && destType != boolean.class
                 || java.lang.Number.class.isAssignableFrom(destType))
          return convertToWrapper(destType, value);
        
        throwConversionError(value, destType);
        return value;

      // Example: Double 3.9 to int or Integer gives 3, and 1e10 to int throws because it exceeds
      // Integer.MAX_VALUE.
      case TYPE_NUMBER:
        if (destType == String.class) return value.toString(); 
        else if (destType == Object.class) 
          return convertToWrapper(BigDecimal.class, value);
        else if ((destType.isPrimitive() && destType != boolean.class) 
                 || java.lang.Number.class.isAssignableFrom(destType))
          return convertToWrapper(destType, value);

        throwConversionError(value, destType);
        break;

      // A Map becomes an InterfaceProxy for an interface target; a List becomes an array of
      // destType's component type, each element converted recursively, and any element failure is
      // reported against the whole list.
      case TYPE_LIST:
        Object valueObject = value;
        if (destType.isPrimitive()) {
          if (destType == boolean.class)
            throwConversionError(value, destType);
          return convertToWrapper(destType, value);
        }
        else if (destType == String.class) {
          return value.toString();
        }
        else if (destType.isInterface() &&
                 value instanceof java.util.Map) {
          return InterfaceProxy.create(destType,  value);
        }
        else if (destType.isArray() && valueObject instanceof java.util.List) {
          List objList = (List) value;
          int     newSize = objList.size();
          Class newComponentClass = destType.getComponentType();
          Object  newArray  = Array.newInstance(newComponentClass, newSize);
          for (int i = 0; i < newSize; i++) 
            try {
              Array.set(newArray, i, convertArgument(objList.get(i),
                                                     newComponentClass));
            }
            catch (Exception e) {
              throwConversionError(value, destType);
            }
        
          return newArray;
        }

        throwConversionError(value, destType);
        break;

      case TYPE_CLASS:
        if (destType == Class.class || destType == Object.class)
          return value;
        else if (destType == String.class)
          return value.toString();
        throwConversionError(value, destType);
        break;

      // A NamedFunction becomes its text for String or an InterfaceProxy for an interface target,
      // and otherwise fails.
      case TYPE_STRUCT:
        if (destType == String.class || value instanceof QualifiedName)
          return value.toString();
        else if (destType.isInterface()) {
          if (value instanceof NamedFunction)
            return InterfaceProxy.create(destType, (NamedFunction)value);
        }
        throwConversionError(value, destType);
        break;

      default :
        return value;
      }
    }

    return value;
  }


  /**
   * lowType may be a primitive class or its wrapper, and the result is always a wrapper object, or
   * the source itself when it already has that wrapper class. Object and BigDecimal targets both
   * give a BigDecimal, BigInteger truncates it, and an unlisted target gets a Double.
   */
  private static Object convertToWrapper(Class lowType, Object source) {
    Class highType = source.getClass();

    if (lowType == char.class || lowType == Character.class) {
      if (highType == Character.class)
        return source;
      else
        return new Character((char)
                             clampedLong 
                             (source, Character.class, 
                              0, 65535));
    }
    else if (lowType == Object.class || lowType == BigDecimal.class) {
      return toBigDecimalValue(source);
    }    
    
    if (lowType == BigInteger.class) {
      return toBigDecimalValue(source).toBigInteger();
    }
    
    if (lowType == Double.class || lowType == double.class)
      if (highType == Double.class)
        return source;
      else
        return new Double(doubleValueOf(source));

    // Magnitudes below Float.MIN_VALUE become a signed zero and those above Float.MAX_VALUE a
    // signed infinity, so 1e300 gives Float.POSITIVE_INFINITY.
    if (lowType == Float.class || lowType == float.class) {
      if (highType == Float.class)
        return source;
      else {
        double result = doubleValueOf(source);
        if (Double.isInfinite(result) ||
            Double.isNaN(result) ||
            result == 0) 
          return new Float((float)result);

        double absred = Math.abs(result);

        if (absred < Float.MIN_VALUE)
          return new Float(result > 0 ? 0.f : -0.f);
        else if (absred > Float.MAX_VALUE)
          return new Float(result > 0 ? 
                           Float.POSITIVE_INFINITY : 
                           Float.NEGATIVE_INFINITY);
        return new Float((float)result);
      }
    }
    
    if (lowType == Integer.class || lowType == int.class) 
      if (highType == Integer.class)
        return source;
      else 
        return new Integer((int)clampedLong(source, Integer.class, 
                                            Integer.MIN_VALUE,
                                            Integer.MAX_VALUE));
    
    if (lowType == Long.class || lowType == long.class) 
      if (highType == Long.class)
        return source;
      else //min and max long as doubles
        return new Long
               (clampedLong(source, Long.class, 
                            Double.longBitsToDouble(0xc3e0000000000000l),
                            Double.longBitsToDouble(0x43dfffffffffffffl)));

    if (lowType == Short.class || lowType == short.class) 
      if (highType == Short.class)
        return source;
      else
        return new Short((short) 
                         clampedLong(source, Short.class, 
                                     Short.MIN_VALUE,
                                     Short.MAX_VALUE));

    if (lowType == Byte.class || lowType == byte.class) 
      if (highType == Byte.class)
        return source;
      else 
        return new Byte((byte) clampedLong
                        (source, Byte.class, Byte.MIN_VALUE, Byte.MAX_VALUE));

    // Generic Number case
    return new Double(doubleValueOf(source));    
  }

  /**
   * Double and Float keep their exact binary value, so Double 0.1 gives
   * 0.1000000000000000055511151231257827021181583404541015625, unlike toBigDecimal; other sources
   * are parsed from toString and throw NumberFormatException when not numeric.
   */
  private static BigDecimal toBigDecimalValue(Object source) {
    if (source instanceof Byte) {
      return BigDecimal.valueOf(((Byte) source).intValue());
    }
    else if (source instanceof Short) {
      return BigDecimal.valueOf(((Short) source).intValue());
    }
    else if (source instanceof Integer) {
      return BigDecimal.valueOf(((Integer) source).intValue());
    }
    else if (source instanceof Long) {
      return BigDecimal.valueOf(((Long) source).longValue());
    }
    else if (source instanceof Double) {
      return new BigDecimal(((Double)source).doubleValue());
    }
    else if (source instanceof Float) {
      return new BigDecimal(((Float)source).floatValue());
    }
    else if (source instanceof BigInteger) {
      return new BigDecimal((BigInteger)source);
    }
    else if (source instanceof BigDecimal) {
      return (BigDecimal) source;
    }      
    else {
      return new BigDecimal(source.toString());
    }
  }


  /**
   * Objects that are neither Number nor String try a public no-argument doubleValue method found
   * by reflection; a failed lookup is not an error and falls back to parsing toString, which
   * throws NumberFormatException on non-numeric text.
   */
  private static double doubleValueOf(Object source) {
    if (source instanceof java.lang.Number) {
      return ((java.lang.Number)source).doubleValue();
    }
    else if (source instanceof String) {
      return Double.valueOf((String)source).doubleValue();
    }

    Method method = null;
    try {
      method = source.getClass().getMethod("doubleValue", (Class[])null);
    }
    catch (NoSuchMethodException e) {
    }
    catch (SecurityException e) {
    }

    if (method != null) 
      try {
        return ((java.lang.Number)method.invoke(source, (Object[])null)).
          doubleValue();
      }
      catch (IllegalAccessException e) {
        throwConversionError(source, double.class);
      }
      catch (InvocationTargetException e) { 
        throwConversionError(source, double.class);
    }

    return Double.valueOf(source.toString()).doubleValue();
  }

  //for integer types: truncates toward zero and checks the range
  private static long clampedLong
    (Object input, Class destination, double min, double max)
  {
    // A non-numeric string throws NumberFormatException here, before any conversion error.
    double temp = toBigDecimalValue(input).doubleValue();
    
    if (Double.isInfinite(temp) || Double.isNaN(temp)) 
      throwConversionError(input, destination);

    double res;
    
    // Example: 7.9 floors to 7 and -7.9 ceils to -7; 300 for a byte lies outside -128..127 and
    // throws below.
    if (temp > 0) res = Math.floor(temp);
    else res = Math.ceil(temp);

    if (res < min || res > max)
      throwConversionError(input, destination);
    
    return (long) res;
  }

  /**
   * Always throws, never returns, which callers rely on when they follow it with break.
   */
  static void throwConversionError(Object source, Class dest) {
    throw new RuntimeException("Conversion not allowed "+ source +" to "+ 
                               dest.toString());
  }

  /**
   * Adds one MethodAccessor per distinct public method name, named owner-methodName and given the
   * full method array, then a make-owner entry: a ConstructorProperty when public constructors
   * exist, a ClassCastFunction for an interface, nothing otherwise. Any exception is wrapped in
   * FunctionException.
   */
  static Vector describeStruct(String owner, Class class_) 
    throws FunctionException {
    Vector result = new Vector();
    HashSet prevMethods = new HashSet();
    String methodName;

    try {
      Method[] methods = class_.getMethods();
      
      for(int i = 0; i < methods.length; ++i) {
        Method method = methods[i];
        methodName = method.getName();
        // prevMethods makes overloads share one entry, placed at the first occurrence of the name.
        if (!prevMethods.contains(methodName)) {
          result.addElement(new MethodAccessor
                            (owner + "-" + methodName, 
                             method.getName(),
                             class_, methods));
          prevMethods.add(methodName);
        }
      }

      Constructor[] cons = class_.getConstructors();
      if (cons.length != 0)
        result.addElement(new ConstructorProperty("make-" + owner, cons));
      else if (class_.isInterface())
        result.addElement(new ClassCastFunction("make-" + owner, class_));
    }
    catch (Exception e)  {
      throw new FunctionException("Error create struct "+ class_.getName(), e);
    }

    return result;
  }
}
