/*
 * Reads a Services table from XML: one Handler element supplies the root from its id attribute,
 * and each Service child under it supplies id, path and an optional desc.
 */
package com.melrinia.sinker.transport;

import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

class ServicesParser
{
  Services parse(XmlElement element)
    throws IOException
  {
    return parseServices(element);
  }

  /**
   * A missing Handler element throws IllegalStateException; a Handler with no Service children
   * gives an empty table.
   */
  private Services parseServices(XmlElement element) {
    XmlElement handlerElement = element.getSingleNode("Handler");
    if (handlerElement == null) throw new IllegalStateException("Handler tag not found");

    String root = handlerElement.getStringAttribute("id");
    List serviceList = parseServiceList(handlerElement);

    return new Services(root, serviceList);
  }

  private List<Service> parseServiceList(XmlElement element) {
    ArrayList serviceList = new ArrayList();
    Enumeration nodes = element.getNodes("Service");
    while (nodes.hasMoreElements()) {
      XmlElement serviceElement = (XmlElement)nodes.nextElement();
      serviceList.add(parseService(serviceElement));
    }
    return serviceList;
  }

  private Service parseService(XmlElement element) {
    String id = element.getStringAttribute("id");
    String path = element.getStringAttribute("path");
    // desc defaults to an empty string when the attribute is absent; id and path have no default.
    String desc = element.getStringAttribute("desc", "");
    return new Service(id, path, desc);
  }
}
