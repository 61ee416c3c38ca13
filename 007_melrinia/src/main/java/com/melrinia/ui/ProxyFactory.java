package com.melrinia.ui;

/**
 * Generates proxy class code for types loaded through a {@link ClassLinker}.
 */
public class ProxyFactory {
  /**
   * Name passed to the proxy code generator.
   */
  private String name;

  /**
   * The class linker of the target.
   */
  private ClassLinker target;

  /**
   * The superclass of the generated proxy. Default:
   * <code>null</code>.
   */
  private Class superclass;

  /**
   * The interfaces of the generated proxy. Default:
   * <code>null</code>.
   */
  private Class[] interfaces;

  /**
   * @param target the class linker to use; must not be null.
   */
  public ProxyFactory(ClassLinker target) {
      // The target is required because generateProxy() uses it without checking.
      if (target == null) {
          throw new IllegalArgumentException();
      }

      this.target = target;
      this.name = ProxyCodeGenerator.DEFAULT_NAME;
  }

  /**
   * Normal setters.
   */

  public void setName(String name) {
      this.name = name;
  }

  public String getName() {
      return name;
  }

  public ClassLinker getTarget() {
      return target;
  }

  public Class getSuperclass() {
      return superclass;
  }

  public void setSuperclass(Class superclass) {
      this.superclass = superclass;
  }

  /**
   * Returns a copy of the interfaces array.
   */
  public Class[] getInterfaces() {
      try {
          // Returns a copy so callers cannot change the stored array.
          return interfaces == null
                  ? null
                  : (Class[]) (Class[]) interfaces.clone();
      } catch (Throwable t) {
          // Passes on any Throwable unchanged without declaring it.
          throw rethrowUnchecked(t);
      }
  }

  public void setInterfaces(Class[] interfaces)
          throws CloneNotSupportedException {
      // Stores a copy so later changes to the caller's array have no effect.
      this.interfaces =
              interfaces == null
                      ? null
                      : (Class[]) (Class[]) interfaces.clone();
  }

  /**
   * Concatenates two strings; subclasses may override this.
   */
  protected String concat(String s1, String s2) {
      return new StringBuffer().append(s1).append(s2).toString();
  }

  /**
   * Generates the proxy class code. If neither a superclass nor interfaces
   * are set, only the delegate class is generated.
   *
   * @param name         the name of the type.
   * @param superTypes   the super types of the type.
   * @param access       the type access flags.
   * @param localName    the name used for the generated delegate class.
   * @return the delegate name and code, or the type name, adapter code,
   *         delegate name and delegate code.
   */
  public Object[] generateProxy(String name,
                                String superTypes,
                                int access,
                                String localName) {

      // load the type into a representation which can
      // be used to generate code:
      TypeMapper map =
              new TypeMapper(target, target.getLoader());
      TypeInfo type =
              map.loadType(name, superTypes, access);
      String id = map.getId();

      // we have two return types possible:
      Class superClass = getSuperclass();
      Class[] interfaces = getInterfaces();
      // With neither a superclass nor interfaces set, only the delegate is built and it keeps
      // localName.
      boolean delegate =
              interfaces == null && superClass == null;

      // make a name for the type which will is not the class name:
      String rname = delegate ? localName : concat(localName, "1");

      ProxyCodeGenerator pc = new ProxyCodeGenerator();

      pc.setName(this.name);

      byte[] proxy =
              pc.generate(target, rname, type, id, false);

      // The result has two elements (delegate name and code) or four (type name, adapter code,
      // delegate name, delegate code).
      if (delegate) {
          return new Object[]{rname, proxy};
      } else {
          // code for the proxy:
          int memberCount = type.getMemberCount();
          Adapter pi = new Adapter(memberCount);

          for (int i = 0; i != memberCount; i++) {
              MemberInfo member = type.getMember(i);
              String mname = member.getName();
              // Members without a name get no adapter method.
              if (mname != null && mname.length() != 0) {
                  pi.addMethod(mname, member.getSignature());
              }
          }

          Class objectClass = superClass;

          // A missing superclass falls back to ArrayUtils.ObjectClass.
          if (objectClass == null) {
              objectClass = ArrayUtils.ObjectClass;
          }

          byte[] impl =
                  AdapterCodeFactory.createAdapterCode(
                          pi, name, objectClass, interfaces, rname);

          return new Object[]{name, impl, rname, proxy};
      }
  }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without a throws clause. The
     * return type lets callers write "throw rethrowUnchecked(t)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
