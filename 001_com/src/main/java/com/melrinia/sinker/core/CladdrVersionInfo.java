/*
 * Holds a single integer version number, set through the constructor or the public field, and
 * prints it as version=N.
 */
package com.melrinia.sinker.core;

public class CladdrVersionInfo extends JeevesOrm{

  public int version;

  public CladdrVersionInfo() {
  }

  public CladdrVersionInfo(int version) {
    this.version = version;
  }

  public String toString(){
    return new StringBuilder("version=").append(version).toString();
  }
}
