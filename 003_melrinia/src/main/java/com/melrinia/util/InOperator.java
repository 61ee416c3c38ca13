/*
 * Holds a column name and a parsed list of Long values for an IN condition, read from a
 * comma-separated string. The constructor accepts only operation code 6. parseValues turns each
 * token into a Long, or into null for NULL. toString writes the column and the values back out.
 */
package com.melrinia.util;

import java.util.StringTokenizer;

public class InOperator
    extends QueryCondition
{
    private Long[] values;
    private String column;

    InOperator(String p_columnName, int op, String p_values)
        throws FormattedSinkerException
    {
        // Any other code is rejected before parsing starts.
        if (op != 6) {
            throw new IllegalArgumentException("Operation is not 'IN'");
        }

        values = parseValues(p_values);
        column = p_columnName;
    }

    private Long[] parseValues(String values)
        throws FormattedSinkerException
    {
        // An empty string fails with the message key query.parse.wronginexpr and the raw string as
        // its argument.
        if (values.length() < 1) {
            throw new FormattedSinkerException("query.parse." + "wronginexpr",
                                          new Object[] {
                                              values
                                          });
        }

        // StringTokenizer skips empty fields, so "1,,2" yields two tokens, and "1, null , 3"
        // yields [1, null, 3] because NULL is matched without regard to case. A token that is not
        // numeric makes new Long throw NumberFormatException.
        StringTokenizer tkn = new StringTokenizer(values, ",");
        int count = tkn.countTokens();
        Long[] result = new Long[count];

        for (int i = 0; i < count; i++) {
            String value = tkn.nextToken().trim();

            if ("NULL".equalsIgnoreCase(value)) {
                result[i] = null;
            } else {
                if (value.length() <= 0) {
                    throw new FormattedSinkerException("query.parse." + "wronginexpr",
                                                  new Object[] {
                                                      values
                                                  });
                }

                result[i] = new Long(value);
            }
        }

        return result;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(column).append(" IN (");

        // Values are written from index 1 onward, with index 0 last, so [1, null, 3] on column c
        // gives "c IN (null,3,1)".
        for (int i = 1; i < values.length; i++) {
            buf.append(values[i]).append(',');
        }

        buf.append(values[0]).append(')');

        return buf.toString();
    }
}
