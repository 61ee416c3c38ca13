package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Запрос к объектной базе: класс хранимых объектов и условие отбора над их полями.
 * <p/>
 * condition:
 *      field-path operation literal-value
 *      condition &amp;&amp; condition
 *      condition || condition
 *      (condition)
 * operation: one of == != &gt; &gt;= &lt; &lt;= in has match "not in" hasIgnoreCase equalsIgnoreCase
 *      startsWith endsWith (case-insensitive)
 * literal-value:
 *      "string"  number  true  false  null  'dd.MM.yyyy'  ("string", ...)  {parameter-index}
 * <p/>
 * A null condition selects every object of the class.
 */
public class ObjectQuery {

    /** Operation symbols, indexed by the operation codes the conditions take. */
    private static final String[] OPERATIONS = {"==", "!=", ">", ">=", "<", "<=", "in", "has", "match", "not in",
            "hasIgnoreCase", "equalsIgnoreCase", "startsWith", "endsWith"};

    /** With ignoreCase set, HAS compares as hasIgnoreCase. */
    private boolean ignoreCase = false;

    private String targetName;
    private Hashtable indexedConditions;
    private Vector conditions;
    private FilterExpression evaluator;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public ObjectQuery(String className, String query) throws DocSyncException {
        this.targetName = className;
        init(query);
    }

    public ObjectQuery(Class persistenceClass, String query) throws DocSyncException {
        this(persistenceClass.getName(), query);
    }

    public ObjectQuery(Class persistenceClass, String query, boolean ignoreCase) throws DocSyncException {
        // set before parsing: readValue reads it when it builds HAS conditions
        this.ignoreCase = ignoreCase;
        this.targetName = persistenceClass.getName();
        init(query);
    }

    /**
     * The values are bound in order to {0}, {1}, ...
     */
    public ObjectQuery(Class persistenceClass, String query, Object... values) throws DocSyncException {
        this(persistenceClass, query);
        for (int i = 0; i < values.length; i++) {
            bindParameter(i, values[i]);
        }
    }

    private void init(String query) throws DocSyncException {
        if (query == null)
            return;
        try {
            parse(query);
        } catch (Exception e) {
            throw new DocSyncException("ObjectQuery error", e);
        }
    }

    /**
     * Имя класса объектов, к схеме которого относится запрос.
     */
    public String getTargetName() {
        return targetName;
    }

    public ObjectQuery setParameter(int idx, Object value) throws DocSyncException {
        bindParameter(idx, value);
        return this;
    }

    /**
     * Sets the value of the condition that holds placeholder {idx}.
     */
    public void bindParameter(int idx, Object value) throws DocSyncException {
        if (conditions == null)
            throw new DocSyncException("Object query is closed or null");
        Condition cond = (Condition) indexedConditions.get(new Integer(idx));
        if (cond == null)
            throw new DocSyncException("Index not found");
        cond.setArgument(this, value);
    }

    /**
     * Checks that every condition has its value before the query runs.
     */
    public void refresh() {
        if (!isClosed())
            evaluator.reset();
    }

    boolean isClosed() {
        return conditions == null;
    }

    /**
     * A query without conditions matches every record.
     */
    public boolean matches(DataNode record) {
        if (conditions == null)
            return true;
        return evaluator.matches(record);
    }

    /**
     * The record template holding the fields the conditions read, or null for a query without
     * conditions.
     */
    public DataNode getResult() {
        if (conditions == null)
            return null;
        return evaluator.buildRecord();
    }

    /**
     * When the query is only equalities (joined by &&) on exactly the given fields, returns
     * them as "name=value;name=value" in the order of the fields; otherwise null.
     */
    Object getEqualityPairs(FieldPath[] fields) {
        if (conditions == null)
            return null;
        Object[] values = new Object[fields.length];
        int found = 0;
        for (int i = 0; i < conditions.size(); i++) {
            Object token = conditions.elementAt(i);
            if (token instanceof Character) {
                if (((Character) token).charValue() == '|')
                    return null;
                continue;
            }
            if (!(token instanceof EqualityCondition))
                return null;
            EqualityCondition cond = (EqualityCondition) token;
            if (cond.getOperator() != 0 || cond.getRhs() == null)
                return null;
            int j = 0;
            while (j < fields.length && !fields[j].equals(cond.getOperand()))
                j++;
            // a field outside the key, or one given twice, needs the scan
            if (j == fields.length || values[j] != null)
                return null;
            values[j] = cond.getRhs();
            found++;
        }
        if (found != fields.length)
            return null;
        StringBuffer key = new StringBuffer();
        for (int j = 0; j < fields.length; j++) {
            if (j != 0)
                key.append(';');
            key.append(fields[j].getName()).append('=').append(values[j].toString());
        }
        return key.toString();
    }

    /**
     * Builds a flat token list (Character '(' ')' '&' '|' and conditions) for FilterExpression.
     */
    private void parse(String query) throws Exception {
        indexedConditions = new Hashtable();
        conditions = new Vector();

        char[] arr = query.toCharArray();
        int total = arr.length;
        int cursor = 0;
        while (cursor < total) {
            cursor = readParentheses(arr, cursor, total);
            cursor = readCondition(arr, cursor);
            cursor = readParentheses(arr, cursor, total);
            cursor = readLogicalOperator(arr, cursor, total);
        }

        evaluator = new FilterExpression(conditions);
    }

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

    private int readLogicalOperator(char[] arr, int c, int total) throws DocSyncException {
        if (c == total)
            return total;
        char op = arr[c];
        if ((op == '&' || op == '|') && c + 1 < total && arr[c + 1] == op) {
            conditions.addElement(new Character(op));
            return c + 2;
        }
        throw new DocSyncException("Syntax error: '" + new String(arr) + "', in [" + c + "]");
    }

    private int readCondition(char[] arr, int c) throws Exception {
        int pos = c;
        char cc = arr[c];
        while (cc >= 'a' && cc <= 'z' || cc >= 'A' && cc <= 'Z' ||
                cc >= '0' && cc <= '9' || cc == '.' || cc == '_' || cc == '$') {
            c++;
            cc = arr[c];
        }
        FieldPath path = FieldPath.parse(new String(arr, pos, c - pos));

        while (cc == ' ') {
            c++;
            cc = arr[c];
        }

        // the longest matching symbol wins, so ">=" is not read as ">"
        int op = -1;
        for (int i = 0; i < OPERATIONS.length; i++) {
            int len = OPERATIONS[i].length();
            if (arr.length >= c + len && OPERATIONS[i].equalsIgnoreCase(new String(arr, c, len))
                    && (op == -1 || len > OPERATIONS[op].length()))
                op = i;
        }
        if (op == -1)
            throw new DocSyncException("Syntax Error: op '" + new String(arr) + "', in [" + c + "]");

        c += OPERATIONS[op].length();
        cc = arr[c];
        while (cc == ' ') {
            c++;
            cc = arr[c];
        }

        return readValue(path, op, arr, c);
    }

    private int readValue(FieldPath path, int op, char[] arr, int c) throws Exception {
        int bindIndex = -1;
        int pos = c;
        char cc = arr[c];
        Object value = null;

        if (cc == 't' || cc == 'T') {
            if (!new String(arr, c, 4).toUpperCase().equals("TRUE"))
                throw syntaxError(arr, c);
            value = Boolean.TRUE;
            c += 4;
        } else if (cc == 'f' || cc == 'F') {
            if (!new String(arr, c, 5).toUpperCase().equals("FALSE"))
                throw syntaxError(arr, c);
            value = Boolean.FALSE;
            c += 5;
        } else if (cc == 'n' || cc == 'N') {
            if (arr.length - c < 4 || !new String(arr, c, 4).toUpperCase().equals("NULL"))
                throw syntaxError(arr, c);
            c += 4;
        } else if (cc == '{') {
            do {
                c++;
            } while (arr[c] != '}');
            if (c - pos == 1)
                throw syntaxError(arr, c);
            bindIndex = Integer.parseInt(new String(arr, pos + 1, c - pos - 1));
            c++;
        } else if (cc == '(') {
            do {
                c++;
            } while (arr[c] != ')');
            value = parseInList(new String(arr, pos + 1, c - pos - 1));
            c++;
        } else if (cc == '\'') {
            do {
                c++;
            } while (arr[c] != '\'');
            value = dateFormat.parse(new String(arr, pos + 1, c - pos - 1));
            c++;
        } else if (cc == '"') {
            StringBuffer sb = new StringBuffer();
            cc = arr[++c];
            while (cc != '"') {
                if (cc == '\\')
                    cc = arr[++c];
                sb.append(cc);
                cc = arr[++c];
            }
            value = sb.toString();
            c++;
        } else if (cc >= '0' && cc <= '9' || cc == '-' || cc == '.') {
            while (c < arr.length && (arr[c] >= '0' && arr[c] <= '9' || arr[c] == '-' || arr[c] == '.'))
                c++;
            String s = new String(arr, pos, c - pos);
            if (s.indexOf('.') != -1)
                value = new BigDecimal(s);
            else
                value = new Long(s);
        } else {
            throw syntaxError(arr, c);
        }

        Condition condition;
        switch (op) {
            case 0:
            case 1:
                condition = new EqualityCondition(path, op);
                break;
            case 6:
                condition = new InOperator2(path, op);
                break;
            case 7:
                condition = ignoreCase ? new HasIgnoreCaseCondition(path) : new HasCondition(path, op);
                break;
            case 10:
                condition = new HasIgnoreCaseCondition(path);
                break;
            case 11:
                condition = new EqualsIgnoreCaseCondition(path, op);
                break;
            case 12:
                condition = new StartsWithCondition(path, op);
                break;
            case 13:
                condition = new EndsWithCondition(path, op);
                break;
            case 8:
                // MATCH takes its matcher only through a {n} parameter
                if (bindIndex == -1)
                    throw new DocSyncException("Syntax Error: match parameter format error");
                condition = new MatchCondition(path, op);
                break;
            case 9:
                condition = new NotInCondition(path, op);
                break;
            default:
                condition = new CompareCondition(path, op);
        }

        if (bindIndex == -1)
            condition.setArgument(this, value);
        else
            indexedConditions.put(new Integer(bindIndex), condition);

        conditions.addElement(condition);
        return c;
    }

    private static DocSyncException syntaxError(char[] arr, int c) {
        return new DocSyncException("Syntax Error: right '" + new String(arr) + "', in [" + c + "]");
    }

    /**
     * ("a", NULL) -> {"a", null}; items are split on commas.
     */
    private static Object parseInList(String valueList) throws DocSyncException {
        if (valueList.length() < 3)
            throw new DocSyncException("List (" + valueList + ") parse error");
        StringTokenizer tokens = new StringTokenizer(valueList, ",");
        String[] values = new String[tokens.countTokens()];
        for (int i = 0; i < values.length; i++) {
            String s = tokens.nextToken().trim();
            if (s.equalsIgnoreCase("NULL"))
                values[i] = null;
            else if (s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
                values[i] = s.substring(1, s.length() - 1);
            else
                throw new DocSyncException("IN (" + valueList + ") parse error");
        }
        return values;
    }

    public String toString() {
        return (conditions == null) ? "*" : evaluator.toString();
    }
}
