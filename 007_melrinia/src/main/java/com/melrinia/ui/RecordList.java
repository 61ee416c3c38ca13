/*
 * Holds the numbered records of one list field, each a DocumentContent keyed by an Integer index
 * in a Hashtable. The constructor builds a template from the schema field's columns, and
 * createRecord() makes blank records from it. toString(boolean) prints the records in ascending
 * index order through sortedKeys(). copy() duplicates each record but shares the template.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

class RecordList implements Serializable {
  private Hashtable records = new Hashtable();
  private XmlElement template = null;
  private String description = null;
  private String name = null;

  public RecordList(String fieldName, XmlElement schema, String desc) {
    XmlElement fieldList = findFieldList(fieldName, schema, desc);
    // An unknown field name fails here, so every list built by this constructor has a non-null
    // template.
    if ( fieldList == null ) { 
      throw new IllegalArgumentException( "Incorrect field :"+fieldName );
    }  
    template = fieldList;
    description = desc;
    name = fieldName;
  }
  /**
   * Used only by copy(), which sets every field itself.
   */
  private RecordList() {
  }  

  private XmlElement findFieldList(String fieldName, XmlElement schema,
      String desc) {
    Enumeration fields = schema.children();
    while (fields.hasMoreElements()) {
      XmlElement field = (XmlElement) fields.nextElement();
      // Only the first child whose name attribute matches is used.
      if (fieldName.equals(field.getAttribute("name"))) {
        XmlElement list = new XmlElement();  
        list.setName("document");
        list.setAttribute("type", "list");
        list.setAttribute("desc", "list");
        Enumeration columns = field.children();
        while (columns.hasMoreElements()) {
          XmlElement column = (XmlElement) columns.nextElement();
          Enumeration attributes = column.attributeNames();
          // Each column becomes a new field element that carries all of the column's attributes.
          XmlElement fieldCopy = new XmlElement("field",true);
          while (attributes.hasMoreElements()) {
            String attribute = (String) attributes.nextElement();
            fieldCopy.setAttribute(attribute, column.getAttributeValue( attribute));
          }
          list.addChild(fieldCopy);
        }
        return list;
      }
    }
    return null;
  }

  public DocumentContent getRecord(int index) {
    Integer key = new Integer(index);
    return (DocumentContent) records.get(key);
  }

  /**
   * An existing index is overwritten, and indexes need not be contiguous.
   */
  public void setRecord(int index, DocumentContent doc) {
   Integer key = new Integer(index);
   records.put( key ,doc);
  }

  public int[] sortedKeys(){
    int[] keys = new int[records.size()];
    // An empty table returns here because quickSort(keys, 0, -1) would compute pivot index 0 and
    // fail on the empty array.
    if ( keys.length == 0 ) {
      return keys;
    }  
    Enumeration en = records.keys(); 
    for ( int i = 0;i < keys.length ;i ++) {
      keys[i] = ((Integer)en.nextElement()).intValue(); 
    }
    quickSort( keys , 0 , keys.length -1 );
    return keys;  
  }

  // In-place quicksort of values[low..high]
  private void quickSort(int[] values, int low, int high) {
    int i = low;
    int j = high;
    // With {5, 2, 9} the pivot is values[1] = 2. The 5 and the 2 swap, leaving i = 1 and j = 0, so
    // only [1..2] recurses, and the array ends as {2, 5, 9}.
    int pivot = values[(low + high) / 2];
    do {
      while (values[i] < pivot && i < high) {
        i++;
      }
      while (values[j] > pivot && j > low) {
        j--;
      }
      if (i <= j) {
        int tmp = values[i];
        values[i] = values[j];
        values[j] = tmp;
        i++;
        j--;
      }
    } while (i <= j);
    if (low < j) {
      quickSort(values, low, j);
    }
    if (i < high) {
      quickSort(values, i, high);
    }
  }
  public int getRecordCount(){
     return records.size();
  }
  public DocumentContent createRecord() {
    return new DocumentContent(template, description);
  }

  public String toString(boolean hidden) {
    int[] index = sortedKeys();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < index.length; i++) {
      // For index 3 of a list named items, the prefix is items.3.
      int line_number = index[i];
      StringBuffer prefix_buff = new StringBuffer();
      prefix_buff.append(name);
      prefix_buff.append('.');
      prefix_buff.append(line_number);
      prefix_buff.append('.');
      String prefix = prefix_buff.toString();
      DocumentContent record = getRecord(line_number);
      line.append(record.toString(prefix, hidden));
    }
    return line.toString();
  }

  public RecordList copy() { 
    RecordList result = new RecordList();
    result.name = name;
    result.template = template;
    result.description = description; 
    Hashtable table = new Hashtable();
    Enumeration list_keys = records.keys();
    while (list_keys.hasMoreElements()) {
      Object key = list_keys.nextElement();
      DocumentContent record = (DocumentContent) records.get(key);
      // Each copied record is a new object, while the Integer keys and the template are shared.
      table.put(key, new DocumentContent(record));
    }
    result.records = table;
    return result; 
  }

  public void clear() {
    records.clear();
  }

}
