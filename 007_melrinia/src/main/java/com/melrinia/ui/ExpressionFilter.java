/*
 * Parses a token vector of condition operands, parentheses and '&' or '|' operators into a tree of
 * AndCondition and CompositeCondition nodes. The constructor builds that tree, stores it, and then
 * matches, prepare and buildIndex only delegate to it. Parsing walks the array with a shared
 * cursor and a shared parenthesis depth, and operators bind strictly left to right with no
 * precedence between them.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

import java.util.Vector;

class ExpressionFilter {
    /**
     * scanExpr holds the root of the parsed tree.
     */
    private AbstractRecordWriter scanExpr, indexExpr;

    public boolean matches(ConditionVisitor visitor) {
        return scanExpr.isAccepted(visitor);
    }

    /**
     * Cursor into the token array, advanced by both parse methods.
     */
    private int position;

    /**
     * Count of '(' not yet matched by ')'.
     */
    private int parenDepth = 0;

    ExpressionFilter(Vector expr) throws ChainedException {
        try {
            Object[] exprArray = new Object[expr.size()];
            expr.copyInto(exprArray);
            position = 0;
            scanExpr = parseExpression(exprArray);
            // A '(' that is never closed, as in ( a, ends parsing at the end of input with depth
            // 1.
            if (parenDepth != 0) {
                throw new ChainedException("ASSERT: parens!=0");
            }
            // Ensures no tokens remain unread after the top-level expression returns.
            if (position != exprArray.length) {
                throw new ChainedException(
                                    "ASSERT: parser_pos!=array.length");
            }
        } catch (Exception e) {
            // Every failure is rethrown here, including the two checks above and an array overrun
            // from a trailing operator such as a &.
            throw new ChainedException("Can't make eval tree.", e);
        }

    }

    void prepare() throws ChainedException {
        scanExpr.open();
    }

    /**
     * Each call builds a fresh ConditionVisitor, lets the tree add itself to it, and returns it.
     */
    ConditionVisitor buildIndex() {
        ConditionVisitor conditionVisitor = new ConditionVisitor();
        scanExpr.add(conditionVisitor);
        return conditionVisitor;
    }

    // Folds the following '&' / '|' operators onto the current condition
    // until the end of the input or a closing paren.
    private AbstractRecordWriter parseExpression(AbstractRecordWriter current,
                                 Object[] exprArray) throws ChainedException {
        // The end of input stops folding at any depth; any unbalanced '(' is caught afterwards by
        // the constructor.
        if (exprArray.length == position)
            return current;
        Object nextToken = exprArray[position++];
        if (nextToken instanceof Character) {
            char nextChar = ((Character) nextToken).charValue();
            // A ')' ends the current group and returns its condition to the level that opened it.
            if (nextChar == ')') {
                closeParen();
                return current;
            } else if ((nextChar == '&') || (nextChar == '|')) {
                // An operator must be followed by an operand or a '('; anything else is rejected.
                Object token = exprArray[position++];
                if ((token instanceof Character)
                        && (((Character) token).charValue() == '(')) {
                    openParen();
                    AbstractRecordWriter subexpr = parseExpression(exprArray);
                    if (nextChar == '&')
                        current = new AndCondition(current, subexpr);
                    else
                        current = new CompositeCondition(current, subexpr);
                    // Folding continues leftward, so a & b | c becomes (a & b) | c.
                    return parseExpression(current, exprArray);
                } else if (token instanceof AbstractRecordWriter) {
                    if (nextChar == '&')
                        current = new AndCondition(current,
                                                   (AbstractRecordWriter) token);
                    else
                        current = new CompositeCondition(current,
                                                          (AbstractRecordWriter) token);
                    return parseExpression(current, exprArray);
                } else
                    throw new ChainedException("Unexpected token: "
                                         + token);
            } else {
                throw new ChainedException("Unexpected token: "
                                     + nextChar);
            }
        }
        throw new ChainedException("Unexpected token: "
                             + nextToken);
    }

    /**
     * Parses one operand or one parenthesised group, then folds any operators that follow it onto
     * that result.
     */
    private AbstractRecordWriter parseExpression(Object[] exprArray) throws ChainedException {
        AbstractRecordWriter subcond;
        Object nextToken = exprArray[position++];
        if (nextToken instanceof AbstractRecordWriter) {
            subcond = parseExpression((AbstractRecordWriter) nextToken,
                                       exprArray);
        } else if ((nextToken instanceof Character)
                    && (((Character) nextToken).charValue() == '(')) {
            openParen();
            // The inner call parses the group up to its ')'; the outer call folds the operators
            // after it, so ( a & b ) | c gives Composite(And(a, b), c).
            subcond = parseExpression(parseExpression(exprArray), exprArray);
        } else
            throw new ChainedException("Unexpected token: "
                                 + nextToken);
        return subcond;
    }

    private void openParen() {
        parenDepth++;
    }

    private void closeParen() throws ChainedException {
        // A ')' with no matching '(' is rejected here rather than popping the depth below zero.
        if (parenDepth == 0)
            throw new ChainedException("Unexpected close paren");
        parenDepth--;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("filter[ ");

        if (scanExpr != null) {
            buffer.append("scan: ").append(scanExpr.toString());
        }

        if (indexExpr != null) {
            buffer.append("index: ").append(indexExpr.toString());
        }

        buffer.append(" ]");

        return buffer.toString();
    }
}
