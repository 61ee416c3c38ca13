/*
 * Describes one document field, filled once from an XML node's attributes in the constructor and
 * tied to its owning DocumentData, which is set at construction and never reassigned.
 */
package com.melrinia.document;

import com.melrinia.util.XmlElement;

public class DocumentField implements java.io.Serializable {
  private static final long SERIAL_ID = -3012677982892928459L;

  public String name;

  public String comments;

  public String description;

  public String itemId;

  public boolean required;

  public String formatter;

  public String formatterRule;

  final DocumentData document;

  public DocumentField(DocumentData document, XmlElement node) {
    this.document = document;

    name = node.attributeValue("name");
    comments = node.attributeValue("comments");
    itemId = node.attributeValue("id");
    description = node.attributeValue("desc");
    formatter = node.attributeValue("formater");
    formatterRule = node.attributeValue("formater-rule");
    // Any REQUIRED value other than exactly "0" marks the field as required.
    required = !node.attributeValue("REQUIRED","1").equals("0");
  }
}
