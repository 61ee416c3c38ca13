/*
 * Carries a budget operations reply: header values in parameters, operation rows in operations.
 */
package com.melrinia.sinker;

import com.melrinia.ui.KeyValueContent;

import java.util.Vector;

public class BudgetOperationBundle {
    public KeyValueContent parameters;
    public Vector operations;
}
