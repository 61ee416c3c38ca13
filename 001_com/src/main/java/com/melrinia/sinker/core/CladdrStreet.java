/*
 * Subtype of CladdrObject whose four-argument constructor passes zero for childs.
 */
package com.melrinia.sinker.core;

public class CladdrStreet extends CladdrObject{
    public CladdrStreet() {
    }

    public CladdrStreet(long code, int type, String name, String index) {
      super(code, type, name, index, (byte)0);
    }
}
