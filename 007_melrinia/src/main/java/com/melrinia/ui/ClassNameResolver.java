/*
 * Privileged action that turns a name relative to a class's package into a full bundle name and
 * registers it with the resource manager; run returns null.
 */
package com.melrinia.ui;

import java.security.PrivilegedAction;

class ClassNameResolver implements PrivilegedAction {
   
   final Class targetClass;
   final String relativeName;
   final ResourceManager loader;
   
   ClassNameResolver(ResourceManager loader, Class targetClass, String relativeName) {
      this.loader = loader;
      this.targetClass = targetClass;
      this.relativeName = relativeName;
   }
   
   public Object run() {
      String prefix = targetClass.getName()
            .substring(0, targetClass.getName().lastIndexOf('.'));
      String baseName;
      // A leading dot already acts as the separator: for class a.b.C, both ".msgs" and "msgs" give
      // "a.b.msgs".
      if (relativeName.startsWith(".")) {
        baseName = prefix.concat(relativeName);
      } else {
        baseName = prefix.concat(".").concat(relativeName);
      }
  
      loader.addBundle(baseName);
      return null;
   }
}
