package com.melrinia.sinker.transport;

/**
 * Доступ к переменным, которые могут изменяться как вовне, так и изнутри.
 */
public interface IDynamicSharedProperty {
  String getHostName();

  /**
   * The change* methods let this side update values that can also be altered from outside.
   */
  void changeHostName(String newHostName);

  String getProxyHostName();

  void changeProxyHostName(String newProxyHostName);

  String getPass2();

  void changePass2(String newPass2);
}
