package com.melrinia.util;

public class XmlElement {
}
