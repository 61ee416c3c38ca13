/*
 * Callback that receives a parameter map, the available properties and a printer name to apply.
 */
package com.melrinia.ui;

import java.util.Map;
import java.util.Properties;

public interface ParamsApplier
{
    public void applyParams(Map params, Properties availableProps, String printer);
}
