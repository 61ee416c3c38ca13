package com.melrinia.ui;

public class DocumentRecord  {
}
