/*
 * Holds a code and its description; toString labels the code as kbk.
 */
package com.melrinia.sinker.core;

public class CBCInfo {

  public String    cbc;
  public String    description;

  public String toString(){
   return "kbk=" + cbc + ", description=" + description;
  }


}
