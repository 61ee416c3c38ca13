/*
 * Base for conditions that test a field path against a list of values. setArgument copies the
 * value array and marks the object prepared, and prepare refuses to go on before that. apply
 * registers the path on the root node, toString prints the path, name and values, and subclasses
 * supply matches.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.util.Date;

/**
 * Class AbstractArrayParameter implements common functionality
 * for all multi-object conditions.
 *
 */
abstract class AbstractArrayParameter extends Condition {

    // Instance attributes
    // -----------------------------------------------------------------------------------------------
    /** An ordered set of values to compare to */
    protected Object[] values;

    /** FieldPath the values are compared with */
    protected FieldPath operation;

    /** true if object is prepared */
    protected boolean prepared = false;

    /** Operation's name */
    protected String name = "";

    // Constructor
    // -----------------------------------------------------------------------------------------------
    AbstractArrayParameter(FieldPath operation, final int arity) {
        this.operation = operation;
    }

    // Public methods
    // -----------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------
    // Overriding Condition
    // ------------------------------------------------------------------------------------
    void setArgument(ObjectQuery query, Object arguments) throws DocSyncException {
        // A null argument is rejected with the condition name in the message; a non-array argument
        // fails the cast.
        if (arguments == null)
            throw new DocSyncException(name + " can not be used with NULL");
        // clone copies the array, so later changes to the caller's array do not alter the values;
        // the elements themselves are shared.
        values = ((Object[]) arguments).clone();
        prepared = true;
    }

    /**
     * Throws unless setArgument has succeeded at least once.
     */
    void prepare() {
        if (! prepared)
            throw new ChainedException2("Parameter not prepared");
    }

    abstract boolean matches(DataNode node);

    int precedence() {
        return 2;
    }

    void apply(DataNode root) {
        root.putPath(operation);
    }

    /**
     * Convert a condition object to its string representation.
     */
    public String toString() {

        // Needs values set by setArgument. For path age, name IN and the values 1, "x" and null,
        // the text is age IN (1,"x",NULL); dates are formatted with the superclass dateFormat and
        // wrapped in single quotes.
        StringBuffer buffer = new StringBuffer();

        buffer.append(operation);
        buffer.append(" " + name + " (");
        for (int i = 0; i < values.length; i ++) {
            if (i != 0)
                buffer.append(',');

            Object value = values[i];
            if (value == null) {
                buffer.append("NULL");
            } else if (value instanceof String) {
                buffer.append('"').append(value).append('"');
            } else if (value instanceof Date) {
                buffer.append('\'')
                      .append(dateFormat.format(value))
                      .append('\'');
            } else {
                buffer.append(value);
            }
        }
        buffer.append(')');

        return buffer.toString();
    }
}
