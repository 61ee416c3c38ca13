/*
 * Converts an XmlElement tree into named entries backed by a FieldContainer and back again.
 * fromElement stores each attribute as a "String" field and recursively turns child elements into
 * entries gathered under one "children" entry stored with type "topic". toElement reverses this:
 * that topic-typed "children" field becomes child elements, and every other field becomes an
 * attribute.
 */
package com.melrinia.util;

import com.melrinia.document.FieldContainer;
import com.melrinia.document.ObjectContent;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * This one represents single configuration entry
 * (a tuple of key-value pairs)
 */
public class ConfigEntry implements Serializable {
  private static final String CHILDREN = "children";
  private static final String TOPIC = "topic";

  String name;
  FieldContainer fields;
  /**
   * Remembers the source tag name so toElement rebuilds an element with the same name; entries
   * built by the constructor use "item".
   */
  private String elementName = "item";

  public ConfigEntry(String name, FieldContainer fields) {
    this.name = name;
    this.fields = fields;
  }

  public String getName() {
    return name;
  }

  public Object getValue(String key) {
    return fields.getFieldValue(key);
  }

  public void setValue(String key, Object value, String type) {
    fields.set( key, value, type );
  }

  public FieldContainer getFields() {
    return fields;
  }

  public static ConfigEntry fromElement(XmlElement e) {
    // The name attribute's value is passed as the second argument of the id lookup; if the result
    // is null, the tag name becomes the entry name.
    String id = e.getAttribute("id", e.getAttribute("name"));
    if (id == null) id = e.getName();

    ConfigEntry item = new ConfigEntry(id, new ObjectContent());
    item.elementName = e.getName();

    for(Enumeration em = e.getAttributeNames(); em.hasMoreElements();) {
      String name = (String) em.nextElement();
      item.setValue(name, e.getAttributeValue(name), "String");
    }

    // An attribute literally named "children" is overwritten here by the child entry whenever
    // child elements exist.
    if(e.getChildCount() > 0) {
      ConfigEntry children = new ConfigEntry(CHILDREN, new ObjectContent());
      for(Enumeration childElements=e.getChildren(); childElements.hasMoreElements();) {
        ConfigEntry child = ConfigEntry.fromElement((XmlElement)childElements.nextElement());
        // Each child is keyed by its resolved name, so siblings with the same id or name map to
        // the same key.
        children.setValue(child.getName(), child, TOPIC);
      }

      item.setValue(CHILDREN, children, TOPIC);
    }

    return item;
  }

  XmlElement toElement() {
    XmlElement e = new XmlElement(elementName);

    FieldContainer fields = getFields();
    for(Enumeration em=fields.keys(); em.hasMoreElements();) {
      String name = (String) em.nextElement();
      // Only a "children" field of type "topic" is expanded; a plain string attribute with that
      // name is written back as an attribute.
      if(CHILDREN.equals(name) && TOPIC.equals(fields.getFieldType(name))) {
        ConfigEntry children = (ConfigEntry) fields.getFieldValue(name);
        FieldContainer cf = children.getFields();
        for(Enumeration en=cf.keys(); en.hasMoreElements();) {
          String cn = (String) en.nextElement();
          if(TOPIC.equals(cf.getFieldType(cn))) {
            ConfigEntry child = (ConfigEntry) cf.getFieldValue(cn);
            // Null child values are skipped.
            if(child != null)
              e.addChild(child.toElement());
          }
        }
      }
      else {
        e.setAttribute(name, fields.getFieldValue(name));
      }
    }

    return e;
  }
}
