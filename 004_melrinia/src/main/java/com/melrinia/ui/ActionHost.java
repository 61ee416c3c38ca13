package com.melrinia.ui;

public class ActionHost  {
}
