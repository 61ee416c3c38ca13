/*
 * Parses a small predicate language against a root type into a flat infix token list. The list
 * holds parenthesis, '&' and '|' Character tokens in query order, with the condition objects
 * between them, and is handed to ExpressionFilter. Conditions written with a literal get their
 * value while parsing. Those written as {n} are registered by index and filled later through
 * bindParameter or setParameter, after which prepare lets the evaluator check readiness. A null
 * query or a call to close leaves the conditions null: such an instance then matches everything,
 * returns null results and prints as "*".
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Query Template. Creates a criteria for manipulating java objects.
 * This class specifies following syntax for predicate ensambling:
 *
 * condition:
 *      property-access <relational-operation> literal-value
 *
 * Java bean property
 *      field-name
 *
 * relational-operation: one of
 *      the ComparisonOperator symbols
 *
 * literal-value:
 *      "string"
 *      number
 *      boolean-literal
 *      null
 *      'dd.MM.yyyy'
 *      ("string", ...)
 *      {parameter-index}
 * boolean-literal
 *      false
 *      true
 *
 * condition:
 *      condition && condition
 *      condition || condition
 *      (condition)
 */

public class ObjectQuery {
    /**
     * Only the constructor taking a boolean sets this, and it affects only the HAS operator, which
     * then builds a case-insensitive condition.
     */
    private boolean ignoreCase = false;
    private QueryRoot root;
    /**
     * Maps an Integer parameter index to the condition waiting for its value, and is filled only
     * by {n} literals.
     */
    private Hashtable indexedConditions;
    /**
     * Null means the query is closed or was never parsed, and several methods test exactly this.
     */
    private Vector conditions;
    private ExpressionFilter evaluator;
    /**
     * Used only for quoted date literals; each instance has its own formatter.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public ObjectQuery(String rootClass, String query) throws ChainedException {
        // Any failure, including an unknown root name or a bad literal, surfaces as a
        // ChainedException wrapping the cause.
        try {
            root = TypeRegistry.forName(rootClass);
            if (query == null)
                return;
            parse(query);
        } catch (Exception e) {
            throw new ChainedException("ObjectQuery error", e);
        }
    }

    public ObjectQuery(Class persistenceClass, String query) throws ChainedException {
        try {
            root = TypeRegistry.forClass(persistenceClass);
            if (query == null)
                return;
            parse(query);
        } catch (Exception e) {
            throw new ChainedException("ObjectQuery error", e);
        }
    }

    public ObjectQuery(Class persistenceClass, String query, boolean ignoreCase) throws ChainedException {
        try {
            this.ignoreCase = ignoreCase;
            root = TypeRegistry.forClass(persistenceClass);
            if (query == null)
                return;
            parse(query);
        } catch (Exception e) {
            throw new ChainedException("ObjectQuery error", e);
        }
    }

    public ObjectQuery(Class persistenceClass, String query, Object val1) throws ChainedException {
        // The convenience constructors bind values to indices 0, 1 and 2 in order, so the query
        // must contain {0}, {1} and so on, or binding throws "Index not found".
        this(persistenceClass, query);
        bindParameter(0, val1);
    }

    public ObjectQuery(Class persistenceClass, String query, Object val1, Object val2)
            throws ChainedException {
        this(persistenceClass, query);
        bindParameter(0, val1);
        bindParameter(1, val2);
    }

    public ObjectQuery(Class persistenceClass, String query, Object val1, Object val2, Object val3)
            throws ChainedException {
        this(persistenceClass, query);
        bindParameter(0, val1);
        bindParameter(1, val2);
        bindParameter(2, val3);
    }

    String describeRoot() {
        return root.describe();
    }

    public ObjectQuery setParameter(int idx, Object value) throws ChainedException {
        bindParameter(idx, value);
        return this;
    }

    public void bindParameter(int idx, Object value) throws ChainedException {
        // Binding fails on a closed or query-less instance, and for an index that never appeared
        // in the query text.
        if (conditions == null)
            throw new ChainedException("Object query is closed or null");
        AbstractRecordWriter cond = (AbstractRecordWriter) indexedConditions.get(new Integer(idx));
        if (cond == null)
            throw new ChainedException("Index not found");
        // The condition validates and stores the value itself, as EndsWithCondition does by
        // rejecting null and non-String values.
        cond.storeValue(this, value);
    }

    //todo must be protected
    public void prepare() throws ChainedException {
        // A closed query has no evaluator to prepare, so the call does nothing.
        if (!isClosed())
            evaluator.prepare();
    }

    public void close() {
        // After this, matches returns true, getResult returns null and any binding throws.
        conditions = null;
        indexedConditions = null;
    }

    private void parse(String query) throws Exception {
        indexedConditions = new Hashtable();
        conditions = new Vector();

        char[] arr = query.toCharArray();
        int total = arr.length;
        int cursor = 0;//position in array
        // Each round reads parentheses and spaces, one condition, more parentheses and spaces,
        // then "&&", "||" or the end. For "(a == 1 || b == 2) && c == 3" this yields '(' cond '|'
        // cond ')' '&' cond.
        while (cursor < total) {
            cursor = readParentheses(arr, cursor, total);
            cursor = readCondition(arr, cursor);
            cursor = readParentheses(arr, cursor, total);
            cursor = readLogicalOperator(arr, cursor, total);
        }

        evaluator = new ExpressionFilter(conditions);
    }

    /**
     * Records each parenthesis as a token and skips spaces, stopping at the first other character;
     * balance is not checked here.
     */
    private int readParentheses(char[] arr, int c, int total) {
        while (c < total) {
            switch (arr[c]) {
                case '(':
                    conditions.addElement(new Character('('));
                    break;
                case ')':
                    conditions.addElement(new Character(')'));
                    break;
                case ' ':
                    break;
                default:
                    return c;
            }
            c++;
        }
        return c;
    }

    private int readLogicalOperator(char[] arr, int c, int total) throws ChainedException {
        // At the end of the text no operator is required, which lets the main loop finish after
        // the last condition.
        if (c == total)
            return total;
        // Only doubled symbols are accepted, and each pair becomes a single '&' or '|' token; a
        // lone '&' or any other character is a syntax error.
        switch (arr[c]) {
            case '&':
                c++;
                if (arr[c] == '&') {
                    conditions.addElement(new Character('&'));
                    break;
                }
                throw new ChainedException("Syntax error: '" + new String(arr) + "'" +
                        ", in [" + c + "]");
            case '|':
                c++;
                if (arr[c] == '|') {
                    conditions.addElement(new Character('|'));
                    break;
                }
                throw new ChainedException("Syntax error: '" + new String(arr) + "'" +
                        ", in [" + c + "]");
            default:
                throw new ChainedException("Syntax error: '" + new String(arr) + "'" +
                        ", in [" + c + "]");
        }
        // Steps past the second character of the pair.
        c++;
        return c;
    }

    private int readCondition(char[] arr, int c) throws Exception {
        int pos = c;

        //allowed chars inside property: a-zA-Z0-9._$
        char cc;
        // Leading spaces were already skipped by readParentheses, so the scan starts on the
        // property name.
        cc = arr[c];
        while (cc >= 'a' && cc <= 'z' || cc >= 'A' && cc <= 'Z' ||
                cc >= '0' && cc <= '9' || cc == '.' || cc == '_' || cc == '$') { //todo: prebuild charset for deploy
            c++;
            cc = arr[c];
        }
        FieldPath path = FieldPath.parse(new String(arr, pos, c - pos));

        while (cc == ' ') {
            c++;
            cc = arr[c];
        }

        ComparisonOperator op = null;
        ComparisonOperator[] operators = ComparisonOperator.values();
        // Every operator symbol is tried at the cursor, case-insensitively, rather than stopping
        // at the first hit.
        for (int i = 0; i < operators.length; i++) {
            ComparisonOperator operator = operators[i];
            String opCode = operator.getSymbol();
            int opLength = opCode.length();
            // The length check keeps a long symbol from reading past the end of the text.
            if (arr.length >= c + opLength &&
                opCode.equalsIgnoreCase(new String(arr, c, opLength))) {
                // prefer the longest matching operator symbol
                if (op == null || operator.getSymbol().length() > op.getSymbol().length()) {
                    op = operator;
                }
            }
        }

        if (op == null)
            throw new ChainedException("Syntax Error: op '" + new String(arr) + "'" +
                    ", in [" + c + "]");

        // The cursor moves past the chosen symbol and then any spaces, so the value starts on its
        // first real character.
        c += op.getSymbol().length();
        cc = arr[c];
        while (cc == ' ') {
            c++;
            cc = arr[c];
        }

        return readValue(path, op, arr, c);
    }

    private int readValue(FieldPath propertyName, ComparisonOperator op, char[] arr, int c) throws Exception {
        AbstractRecordWriter condition;
        int bindType = -1;
        char cc;
        int pos = c;
        // The first character selects the literal kind. {n} sets bindType and leaves the value
        // null, while a backslash inside double quotes keeps the next character as is. A
        // single-quoted text is parsed as dd.MM.yyyy, and NULL stores a null value right away.
        cc = arr[c];
        Object value = null;//Just for readability

        if (cc == 't' || cc == 'T') {
            String word = new String(arr, c, 4).toUpperCase();
            if (!word.equals("TRUE"))
                throw new ChainedException("Syntax Error: right '" + new String(arr) + "'" +
                        ", in [" + c + "]");
            value = new Boolean(true);
            c += 4;
        } else if (cc == 'f' || cc == 'F') {
            String word = new String(arr, c, 5).toUpperCase();
            if (!word.equals("FALSE"))
                throw new ChainedException("Syntax Error: right '" + new String(arr) + "'" +
                        ", in [" + c + "]");
            value = new Boolean(false);
            c += 5;
        } else if (cc == 'N' || cc == 'n') {
            if (arr.length - c < 4)
                throw new ChainedException("Syntax Error: right '" + new String(arr) + "'" +
                        ", in [" + c + "]");

            String word = new String(arr, c, 4).toUpperCase();
            if (!word.equals("NULL"))
                throw new ChainedException("Syntax Error: right '" + new String(arr) + "'" +
                        ", in [" + c + "]");

            c += 4;
        } else if (cc == '{') {
            do {
                c++;
            } while (arr[c] != '}');
            // Rejects "{}", where the closing brace directly follows the opening one; non-numeric
            // text inside the braces fails in Integer.parseInt.
            if (c - pos == 1)
                throw new ChainedException("Syntax Error: right '" + new String(arr) + "'" +
                        ", in [" + c + "]");
            String s = new String(arr, pos + 1, c - pos - 1);
            bindType = Integer.parseInt(s);
            c++;
        } else if (cc == '(') {
            do {
                c++;
            } while (arr[c] != ')');
            // The scan stops at the first ')', so list items cannot contain that character.
            String valueList = new String(arr, pos + 1, c - pos - 1);
            value = parseInList(valueList);
            c++;
        } else if (cc == '\'') {
            do {
                c++;
            } while (arr[c] != '\'');

            String s = new String(arr, pos + 1, c - pos - 1);
            value = this.dateFormat.parse(s);
            c++;
        } else if (cc == '"') {
            StringBuffer sb = new StringBuffer();
            c++;//skip quote
            cc = arr[c];
            while (cc != '"') {
                if (cc == '\\')
                    cc = arr[++c];
                sb.append(cc);
                c++;//next char
                cc = arr[c];
            }
            value = sb.toString();
            c++;//skip quote
        } else if (cc >= '0' && cc <= '9' || cc == '-' || cc == '.') {
            int total = arr.length;
            // The scan stops one short of the end, so the following check adds a number that ends
            // the text. For "a==42", c stops at index 4 on '2' and is then raised to 5, so the
            // span is "42".
            while ((cc >= '0' && cc <= '9' || cc == '-' || cc == '.') && c < total - 1) {
                c++;
                cc = arr[c];
            }

            if ((cc >= '0' && cc <= '9' || cc == '-' || cc == '.') && c == total -1)
                c++;
            String s = new String(arr, pos, c - pos);
            // A dot selects BigDecimal and anything else Long, so "1.5" becomes a BigDecimal and
            // "-7" a Long. Text such as "1-2" reaches these constructors and throws.
            if (s.indexOf('.') != -1)
                value = new BigDecimal(s);
            else
                value = new Long(s);
        } else {
            throw new ChainedException("Syntax Error: " +
                    " right '" + new String(arr) + "'" +
                    ", in [" + c + "]");
        }

        // The operator decides the condition class. NOT_EQUALS shares EqualityCondition with
        // EQUALS, and MATCH is accepted only with a {n} parameter.
        switch (op) {
            case HAS: {
                if (this.ignoreCase)
                    condition = new HasIgnoreCaseCondition(propertyName, ComparisonOperator.HAS_IGNORE_CASE);
                else
                    condition = new HasCondition(propertyName, op);
                break;
            }
            case IN:
                condition = new InCondition(propertyName, op);
                break;
            case NOT_IN:
                condition = new NotInCondition(propertyName, op);
                break;
            case MATCH: {
                condition = new MatchCondition(propertyName, op);
                if (bindType == -1)
                    throw new ChainedException("Syntax Error: " +
                            " match parameter format error");
                break;
            }
            case GREATER:
            case GREATER_OR_EQUALS:
            case LESS:
            case LESS_OR_EQUALS:
                condition = new ComparisonCondition(propertyName, op);
                break;
            case EQUALS:
            case NOT_EQUALS:
                condition = new EqualityCondition(propertyName, op);
                break;
            case EQUALS_IGNORE_CASE:
                condition = new EqualsIgnoreCaseCondition(propertyName, op);
                break;
            case HAS_IGNORE_CASE:
                condition = new HasIgnoreCaseCondition(propertyName, op);
                break;
            case STARTS_WITH:
                condition = new StartsWithCondition(propertyName, op);
                break;
            case ENDS_WITH:
                condition = new EndsWithCondition(propertyName, op);
                break;
            default:
                throw new RuntimeException("Illegal condition: " + op);
        }

        // bindType is still -1 unless the value was written as {n}, so literals, including null
        // from NULL, are stored at once.
        if (bindType == -1) {
            condition.storeValue(this, value);
        } else {
            // parameter value is bound later by its index
            indexedConditions.put(new Integer(bindType), condition);
        }

        // Pending and bound conditions alike are appended here, so the token order follows the
        // query text.
        conditions.addElement(condition);
        return c;
    }

    private Object parseInList(String valueList) throws ChainedException {
        // Anything shorter than three characters is rejected before splitting.
        if (valueList.length() < 3)
            throw new ChainedException("List (" + valueList + ") parse error");

        //todo must parse strings that contains quotes in form ""dddd\"kkkk\"dddd"

        StringTokenizer tokens = new StringTokenizer(valueList, ",");
        // Items are split on every comma and trimmed. Each must be NULL in any case or a
        // double-quoted text longer than the quotes alone, so ("A", null) gives {"A", null}, while
        // "" and numbers are rejected.
        int length = tokens.countTokens();

        String[] values = new String[length];
        for (int i = 0; i < length; i++) {
            String s = tokens.nextToken().trim();
            if (s.equalsIgnoreCase("NULL"))
                values[i] = null;
            else if (s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
                values[i] = s.substring(1, s.length() - 1);
            else
                throw new ChainedException("IN (" + valueList + ") parse error");
        }
        return values;
    }

    boolean isClosed() {
        return conditions == null;
    }

    public boolean matches(ConditionVisitor visitor) throws ChainedException {
        // A closed query filters nothing.
        if (this.conditions == null)
            return true;
        return evaluator.matches(visitor);
    }

    public ConditionVisitor getResult() {
        // Returns null when closed; otherwise it returns whatever the evaluator's buildIndex
        // produces.
        if (this.conditions == null)
            return null;
        return evaluator.buildIndex();
    }

    /**
     * Returns the value of the only condition if it is
     * "path == value" on the given path, otherwise null.
     */

    Object getEqualsValue(FieldPath path) {
        if (this.conditions == null)
            return null;
        // Only a query that is exactly one token qualifies: "id == 5" does, but "(id == 5)" has
        // three tokens and returns null.
        if (this.conditions.size() != 1)
            return null;
        Object obj = this.conditions.elementAt(0);
        if (!(obj instanceof EqualityCondition))
            return null;
        EqualityCondition cond = (EqualityCondition) obj;
        if (!path.equals(cond.getOperand()))
            return null;
        // Needed because NOT_EQUALS is also an EqualityCondition.
        if (cond.getOperator() != ComparisonOperator.EQUALS)
            return null;
        return cond.getValue();
    }

    /**
     * Returns the text of the only condition, or null.
     */
    String getSingleConditionString(FieldPath propertyName) {
        if (this.conditions == null)
            return null;
        if (this.conditions.size() != 1)
            return null;
        Object obj = this.conditions.elementAt(0);
        // The text comes from the condition's own toString; for EndsWithCondition it is the path,
        // then " endsWith ", then the upper-cased suffix in quotes.
        return obj.toString();
    }

    public String toString() {
        // "*" stands for a closed query, which matches everything.
        return (conditions == null)
                ? "*"
                : evaluator.toString();
    }
}
