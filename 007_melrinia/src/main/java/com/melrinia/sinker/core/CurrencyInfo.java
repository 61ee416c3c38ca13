/*
 * Holds a currency's ISO and numeric codes, its names in several forms, its decimal places and a
 * version.
 */
package com.melrinia.sinker.core;

public class CurrencyInfo {

  public String   iso_code;
  public String   num_code;
  public String   name;
  public String   name_latin;
  public String   nameR;
  public String   nameV;
  public String   nameP;
  public int      decimals;
  public String   decimalsR;
  public String   decimalsV;
  public String   decimalsP;
  public int      version;

  /**
   * Defaults to -1 rather than 0 until assigned.
   */
  public long     xid = -1; 

  public String toString(){
    StringBuffer sb = new StringBuffer("iso_code=").
      append(iso_code).append(", code=").append(num_code).
      append(", name=").append(name);
    return sb.toString();
  }

}
