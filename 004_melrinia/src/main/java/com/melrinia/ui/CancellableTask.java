package com.melrinia.ui;

public class CancellableTask  {
}
