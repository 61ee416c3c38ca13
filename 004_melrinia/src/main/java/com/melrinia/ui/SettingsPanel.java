package com.melrinia.ui;

public class SettingsPanel  {
}
