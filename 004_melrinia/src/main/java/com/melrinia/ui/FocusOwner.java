package com.melrinia.ui;

public class FocusOwner  {
}
