/*
 * Subtype of CladdrObject that only forwards its constructor arguments and adds no fields or
 * behaviour.
 */
package com.melrinia.sinker.core;

public class CladdrCity extends CladdrObject{

     public CladdrCity() {
     }

     public CladdrCity(long code, int type, String name, String index, byte childs) {
          super(code, type, name, index, childs);
     }
}
