package com.melrinia.ui;

public class Language  {
}
