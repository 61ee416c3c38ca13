package com.melrinia.ui;

public class FormStore  {
}
