package com.melrinia.sinker.transport;

/**
 * One service of the bank server's handler, as transport.xml describes it.
 */
class Service
{
  private final String id;
  private final String path;
  private final String desc;

  Service(String id, String path, String desc)
  {
    this.id = id;
    this.path = path;
    this.desc = desc;
  }

  String getId() {
    return this.id;
  }

  String getPath() {
    return this.path;
  }
}
