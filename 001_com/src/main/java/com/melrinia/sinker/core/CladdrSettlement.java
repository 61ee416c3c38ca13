/*
 * Subtype of CladdrObject that forwards its five constructor arguments unchanged and adds no
 * fields or behaviour.
 */
package com.melrinia.sinker.core;

public class CladdrSettlement extends CladdrObject{

    public CladdrSettlement() {
     }

    public CladdrSettlement(long code, int type, String name, String index, byte childs) {
                  super(code, type, name, index, childs);
          }
}
