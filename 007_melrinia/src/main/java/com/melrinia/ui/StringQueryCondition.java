/*
 * Holds one string comparison of a field against a value in a document query. The constructor
 * accepts only operator codes 0, 1, 2 and 8 to 11 and rejects any other code with
 * DocumentQueryException("query.string.wrongoper"). toString renders the condition using one
 * symbol or word per code.
 */
package com.melrinia.ui;

final class StringQueryCondition extends QueryExpression {
    private int operator;
    private String field;
    private String value;

    StringQueryCondition(String field, int operator, String value) throws DocumentQueryException {
        // Validation happens before any field is set, so a rejected code such as 3 leaves no
        // partly built condition.
        switch (operator) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
            case 11: {
                this.operator = operator;
                this.field = field;
                this.value = value;
                return;
            }

            default: {
                throw new DocumentQueryException("query.string.wrongoper");
            }
        }
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        String operator_description;

        // The default branch cannot be reached, because the private operator field is set only by
        // the constructor, which admits only the listed codes.
        switch (operator) {
            case 0: {
                operator_description = "==";
                break;
            }
            case 1: {
                operator_description = "!=";
                break;
            }
            case 2: {
                operator_description = " equalsIgnoreCase ";
                break;
            }
            case 8: {
                operator_description = " startsWith ";
                break;
            }
            case 9: {
                operator_description = " endsWith ";
                break;
            }
            case 10: {
                operator_description = " HAS ";
                break;
            }
            case 11: {
                operator_description = " hasIgnoreCase ";
                break;
            }

            default: {
                throw new RuntimeException("Unsupported string operation");
            }
        }

        StringBuffer sb = new StringBuffer();

        sb.append(field);
        sb.append(operator_description);
        // The value is quoted but not escaped; for example field "name", code 8 and value "Ab"
        // give name startsWith "Ab", and a null value prints as "null" inside the quotes.
        sb.append('"' + value + '"');

        return sb.toString();
    }

}
