/*
 * Subtype of CladdrObject that forwards its constructor arguments and adds no fields or behaviour
 * of its own.
 */
package com.melrinia.sinker.core;

public class CladdrRegion extends CladdrObject{
        public CladdrRegion() {
         }
         public CladdrRegion(long code, int type, String name, String index, byte childs) {
                  super(code, type, name, index, childs);
          }
}
