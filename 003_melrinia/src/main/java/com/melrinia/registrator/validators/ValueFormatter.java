/*
 * Single-method contract that turns any object into its string form.
 */
package com.melrinia.registrator.validators;

public interface ValueFormatter
{

  String format(Object value);

}
