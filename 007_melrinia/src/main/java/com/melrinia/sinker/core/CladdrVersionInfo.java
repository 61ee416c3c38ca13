/*
 * Wraps a single classifier version number, which can be set at construction.
 */
package com.melrinia.sinker.core;

public class CladdrVersionInfo {

  public int    version;

  public CladdrVersionInfo(){
  }

  public CladdrVersionInfo(int version){
    this.version = version;
  }

  public String toString(){
    return "version=" + version;
  }
}
