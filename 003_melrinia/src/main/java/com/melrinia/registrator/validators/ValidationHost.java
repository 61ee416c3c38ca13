/*
 * Contract for setting an error level, adding or removing value formatters, and formatting values.
 */
package com.melrinia.registrator.validators;

public interface ValidationHost
{

  public void setErrorLevel(int level);

  public void addFormatter(ValueFormatter formatter);

  public void removeFormatter(ValueFormatter formatter);

  public String format2(Object value);

}
