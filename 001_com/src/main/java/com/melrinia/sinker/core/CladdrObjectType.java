/*
 * Record pairing an integer type with an abbreviation and a name; toString lists all three as
 * key=value pairs.
 */
package com.melrinia.sinker.core;

public class CladdrObjectType extends JeevesOrm{

 public int type;
 public String abbrev;
 public String name;

 public CladdrObjectType() {
 }

 public CladdrObjectType(int type, String abbrev, String name) {
  this.type = type;
  this.abbrev = abbrev;
  this.name = name;
 }

 public String toString(){
  return new StringBuilder("type=").append(type)
       .append(", abbrev=").append(abbrev)
       .append(", name=").append(name)
       .toString();
 }
}
