/*
 * Maps service ids to Service entries under one root path segment and builds request URLs from
 * them.
 */
package com.melrinia.sinker.transport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class Services
{
  private String root;
  private Map<String, Service> services;

  Services(String root, Collection<Service> collection)
  {
    this.root = root;

    // When two services share an id, the later one in the collection replaces the earlier; the map
    // is then frozen read-only.
    Map map = new HashMap();
    for (Service service : collection) {
      map.put(service.getId(), service);
    }
    this.services = Collections.unmodifiableMap(map);
  }

  String getRoot() {
    return this.root;
  }

  Service getService(String id) {
    return this.services.get(id);
  }

  String getServiceUrl(String id) {
    Service service = getService(id);
    if (service == null) throw new IllegalStateException("Service with id=" + id + " not found");
    // With root "bank" and path "sync" the result is "/bank/sync". An unknown id throws
    // IllegalStateException instead of returning null.
    return "/" + this.root + "/" + service.getPath();
  }
}
