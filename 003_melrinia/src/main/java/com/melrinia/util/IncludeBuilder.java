/*
 * Describes a Java class for the interpreter by reflection. It loads the class by name and stores
 * it under "class". It then builds one JavaMethodFunction for each distinct public method name,
 * one ConstructorFunction covering all public constructors, and a trailing ClassMember. withValue
 * stores a value in the structure under "$VALUE$" and returns a struct atom named "@" that wraps
 * this builder.
 */
package com.melrinia.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Класс строящий структуру для вызова произвольного метода. Собирает информацию
 * о методе.
 *
 */
public class IncludeBuilder extends VariableRef {
  private Class structClass;
  private List members;

  public IncludeBuilder(String name, String className) throws InterpreterException {
    super(name);
    try {
      members = new ArrayList();
      structClass = Class.forName(className);
      add("class", Atoms.newUser(structClass), "Class");
      // Replaces the empty list created above with the reflected members. The ClassMember is
      // appended after them.
      members = buildMembers(name, structClass);
      ClassMember f = new ClassMember("class-" + getType(), "class", this);
      members.add(f);
    } catch (Exception e) {
      throw new InterpreterException("Error create struct " + className, null);
    }
  }

  /**
   *
   * @param name префикс
   * @param structClass класс
   * @return список членов класса (методы, конструкторы)
   * @throws InterpreterException
   */
  private List buildMembers(String name, Class structClass) throws InterpreterException {
    HashSet hash = new HashSet();
    try {
      Method methods[] = structClass.getMethods();
      List result = new ArrayList(methods.length);
      for (int i = 0; i < methods.length; i++) {
        String methodName = methods[i].getName();
        // Overloads share a name, so only the first one creates a function. Each function receives
        // the whole methods array, for example one "prefix-valueOf" for several valueOf overloads.
        if (hash.contains(methodName)) {
          continue;
        }
        JavaMethodFunction m = new JavaMethodFunction(name + "-" + methodName, methods[i].getName(), structClass, methods);
        result.add(m);
        hash.add(methodName);
      }
      Constructor[] constructor = structClass.getConstructors();
      // All public constructors go into a single function registered under the bare prefix. It is
      // skipped when the class has no public constructor.
      if (constructor.length != 0) {
        ConstructorFunction f = new ConstructorFunction(name, constructor);
        result.add(f);
      }
      return result;
    } catch (Exception e) {
      throw new InterpreterException("Error create struct " + structClass.getName(), e);
    }
  }


  public Class getStructClass() {
    return structClass;
  }

  public List getMembers() {
    return members;
  }

  public ExprValue withValue(String function, Object value) throws InterpreterException {
    // The function argument is not used; the value goes into this structure under the reserved key
    // "$VALUE$".
    add("$VALUE$", value, "Object");
    return Atoms.newStruct("@", this);
  }

}
