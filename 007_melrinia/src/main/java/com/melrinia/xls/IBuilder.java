package com.melrinia.xls;

import java.util.Map;

/**
 * Builds the data map ("header" and "list") that a spreadsheet template is filled from.
 */
public interface IBuilder {

    Map build();
}
