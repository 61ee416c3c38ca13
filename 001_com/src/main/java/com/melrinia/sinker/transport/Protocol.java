/*
 * Two key-storage types, each with a short id and a display name, and lookups that map either
 * string back to the constant.
 */
package com.melrinia.sinker.transport;

public enum Protocol
{
  FILE_PROTOCOL("file", "Ключ на диске"), MSKEY_PROTOCOL("mskey", "Аппаратное устройство");

  private String id;
  private String name;

  private Protocol(String id, String name)
  {
    this.id = id;
    this.name = name;
  }

  public final String getId() {
    return this.id;
  }

  public final String getName() {
    return this.name;
  }

  /**
   * Returns the first constant whose id equals the argument; an unknown id throws
   * IllegalArgumentException, and a null id throws NullPointerException from equals.
   */
  public static Protocol getProtocolById(String id) {
    Protocol[] protocols = values();
    for (Protocol protocol : protocols) {
      if (id.equals(protocol.getId())) return protocol;
    }
    throw new IllegalArgumentException("Неизвестный идентификатор типа хранилища: " + id);
  }

  /**
   * Same lookup by display name, with the same failure behaviour.
   */
  public static Protocol getProtocolByName(String name) {
    Protocol[] protocols = values();
    for (Protocol protocol : protocols) {
      if (name.equals(protocol.getName())) return protocol;
    }
    throw new IllegalArgumentException("Неизвестное наименование типа хранилища: " + name);
  }
}
