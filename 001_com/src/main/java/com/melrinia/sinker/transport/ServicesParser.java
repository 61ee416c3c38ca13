package com.melrinia.sinker.transport;

import com.melrinia.util.xml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads the Handler element and its Service child elements into a Services object.
 */
class ServicesParser
{
  Services parse(XMLElement element)
    throws IOException
  {
    return parseServices(element);
  }

  private Services parseServices(XMLElement element) {
    XMLElement handlerElement = element.getSingleNode("Handler");
    // A missing Handler tag is an error, but a Handler with no Service elements gives an empty
    // service map.
    if (handlerElement == null) throw new IllegalStateException("Handler tag not found");

    // The handler id becomes the first segment of every service URL.
    String root = handlerElement.getStringAttribute("id");
    List serviceList = parseServiceList(handlerElement);

    return new Services(root, serviceList);
  }

  private List<Service> parseServiceList(XMLElement element) {
    ArrayList serviceList = new ArrayList();
    Enumeration nodes = element.getNodes("Service");
    while (nodes.hasMoreElements()) {
      XMLElement serviceElement = (XMLElement)nodes.nextElement();
      serviceList.add(parseService(serviceElement));
    }
    return serviceList;
  }

  private Service parseService(XMLElement element) {
    String id = element.getStringAttribute("id");
    String path = element.getStringAttribute("path");
    // desc defaults to an empty string; id and path have no default.
    String desc = element.getStringAttribute("desc", "");
    return new Service(id, path, desc);
  }
}
