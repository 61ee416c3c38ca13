package com.melrinia.sinker.query;

import java.math.BigDecimal;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Turns the client's query over a document's or reference's fields into the database's query.
 * The client names a field by its id in brackets, [3] (or by name), compares it with ==, !=, <,
 * <=, > or >= to a quoted value ('text', or a 'dd.MM.yyyy' date) or a number, and joins the
 * conditions with &&, || and parentheses. Field [n] becomes content.n, or the n-th name of the
 * conformity list when one is given; a text value with % at its ends becomes a has, startsWith or
 * endsWith condition.
 */
public class QueryTranslator {
    private static final Pattern DATE = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}");
    private static final String[] OPERATORS = {"==", "!=", "<=", ">=", "<", ">"};

    private final String type;
    private final String[] conformity;
    private final Vector<Object> parsed = new Vector<Object>();

    public QueryTranslator(String type, String query) throws QueryException {
        this(type, query, null);
    }

    public QueryTranslator(String type, String query, String[] conformity) throws QueryException {
        this.type = type;
        this.conformity = conformity;
        if (query != null) {
            parse(query);
        }
    }

    /** The conditions (Exp) and the joining tokens ("&&", "||", "(", ")") in query order. */
    public Vector<Object> getParsed() {
        return parsed;
    }

    public String getJeevesQueryString() {
        if (parsed.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object token : parsed) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (token instanceof Exp) {
                Exp exp = (Exp) token;
                sb.append(exp.getName()).append(' ').append(exp.getOperator()).append(' ').append(literal(exp.getValue()));
            } else {
                sb.append(token);
            }
        }
        return sb.toString();
    }

    private void parse(String query) throws QueryException {
        int pos = 0;
        int len = query.length();
        while (pos < len) {
            char ch = query.charAt(pos);
            if (ch == ' ') {
                pos++;
            } else if (ch == '(' || ch == ')') {
                parsed.add(String.valueOf(ch));
                pos++;
            } else if (query.startsWith("&&", pos) || query.startsWith("||", pos)) {
                parsed.add(query.substring(pos, pos + 2));
                pos += 2;
            } else {
                pos = parseCondition(query, pos);
            }
        }
    }

    private int parseCondition(String query, int pos) throws QueryException {
        String name;
        if (query.charAt(pos) == '[') {
            int end = query.indexOf(']', pos);
            if (end == -1) {
                throw new QueryException("Не закрыта скобка поля в запросе: " + query);
            }
            name = fieldName(query.substring(pos + 1, end).trim(), query);
            pos = end + 1;
        } else {
            int end = pos;
            while (end < query.length() && (Character.isLetterOrDigit(query.charAt(end)) || query.charAt(end) == '_'
                    || query.charAt(end) == '.')) {
                end++;
            }
            if (end == pos) {
                throw new QueryException("Ожидалось поле в позиции " + pos + " запроса: " + query);
            }
            name = query.substring(pos, end);
            pos = end;
        }
        pos = skipSpaces(query, pos);
        String operator = null;
        for (String op : OPERATORS) {
            if (query.startsWith(op, pos)) {
                operator = op;
                break;
            }
        }
        if (operator == null) {
            throw new QueryException("Неизвестная операция в позиции " + pos + " запроса: " + query);
        }
        pos = skipSpaces(query, pos + operator.length());
        if (pos >= query.length()) {
            throw new QueryException("Нет значения в запросе: " + query);
        }
        Object value;
        char ch = query.charAt(pos);
        if (ch == '\'' || ch == '"') {
            int end = query.indexOf(ch, pos + 1);
            if (end == -1) {
                throw new QueryException("Не закрыта кавычка в запросе: " + query);
            }
            value = query.substring(pos + 1, end);
            pos = end + 1;
        } else {
            int end = pos;
            while (end < query.length() && " &|()".indexOf(query.charAt(end)) == -1) {
                end++;
            }
            String text = query.substring(pos, end);
            pos = end;
            if ("null".equalsIgnoreCase(text)) {
                value = null;
            } else {
                try {
                    value = new BigDecimal(text);
                } catch (NumberFormatException e) {
                    throw new QueryException("Некорректное число '" + text + "' в запросе: " + query);
                }
            }
        }
        if (value instanceof String && ((String) value).indexOf('%') != -1 && "==".equals(operator)) {
            String text = (String) value;
            boolean head = text.startsWith("%");
            boolean tail = text.endsWith("%") && text.length() > 1;
            String bare = text.replace("%", "");
            operator = head && tail ? "has" : head ? "endsWith" : tail ? "startsWith" : "==";
            parsed.add(new Exp(name, operator, bare));
        } else {
            parsed.add(new Exp(name, operator, value));
        }
        return pos;
    }

    private String fieldName(String id, String query) throws QueryException {
        int idx;
        try {
            idx = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            if (id.isEmpty()) {
                throw new QueryException("Некорректное имя поля [" + id + "] в запросе: " + query);
            }
            for (int i = 0; i < id.length(); i++) {
                char c = id.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                    throw new QueryException("Некорректное имя поля [" + id + "] в запросе: " + query);
                }
            }
            return id;
        }
        if (conformity == null) {
            return "content." + idx;
        }
        if (idx < 0 || idx >= conformity.length) {
            throw new QueryException("Поле [" + id + "] не определено для " + type + ": " + query);
        }
        return conformity[idx];
    }

    private static int skipSpaces(String query, int pos) {
        while (pos < query.length() && query.charAt(pos) == ' ') {
            pos++;
        }
        return pos;
    }

    /** A dd.MM.yyyy text stays a date ('...'); other text is a string ("...", with escapes). */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        String text = (String) value;
        if (DATE.matcher(text).matches()) {
            return "'" + text + "'";
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
