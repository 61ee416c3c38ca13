package com.melrinia.ui;

import java.util.Properties;

/**
 * Receives a command string together with its properties and a value.
 */
public interface CommandHandler {
  void handle( String command, Properties properties,NamedValue2 value );
}
