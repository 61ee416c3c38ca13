package com.melrinia.sinker.sync;

import com.melrinia.util.XmlElement;

/**
 * Создает элементы requ, присваивая каждому новому элементу порядковый номер.
 */
public class RequestFactory {
  private int nextId = 0;

  
  public XmlElement createRequest(){
    XmlElement requ = new XmlElement("requ");
    // Ids start at 0 and rise by one per request from this factory.
    requ.setAttribute("id", nextId++);
    return requ;
  }
}
