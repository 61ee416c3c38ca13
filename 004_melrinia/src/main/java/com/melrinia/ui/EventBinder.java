package com.melrinia.ui;

public class EventBinder  {
}
