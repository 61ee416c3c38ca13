/*
 * A callback that turns a context object into a describing string.
 */
package com.melrinia.ui;

interface TextProvider {
  String describe(ContextObject ctx);
}
