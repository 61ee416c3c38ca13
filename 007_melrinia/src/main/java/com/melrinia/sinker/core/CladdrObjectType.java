/*
 * Holds a classifier level code with its abbreviation and full name, which toString prints in that
 * order.
 */
package com.melrinia.sinker.core;

public class CladdrObjectType {
  public int    type;
  public String abbrev;
  public String name;

  public CladdrObjectType(){
  }

   public CladdrObjectType(int type, String abbrev, String name){
     this.type = type;
     this.abbrev = abbrev;
     this.name = name;
  }

  public String toString(){
    return "type=" + type + ", abbrev=" + abbrev + ", name=" + name;
  }

}
