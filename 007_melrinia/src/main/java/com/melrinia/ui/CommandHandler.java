/*
 * Callback that receives a command, its properties and a service response.
 */
package com.melrinia.ui;

import com.melrinia.service.Response;

import java.util.Properties;

public interface CommandHandler {
  void handle( String command, Properties properties,Response value );
}
