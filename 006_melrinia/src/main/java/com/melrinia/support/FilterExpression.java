/*
 * Turns an infix token list into a tree of FilterNode objects, then evaluates that tree against
 * records or collects from it into a RecordBuffer. Tokens are either FilterNode operands or
 * Character values '&', '|', '(' and ')'. parseOperand reads one operand or an opening paren;
 * parseChain then folds the following operators left to right with no precedence, so a | b & c
 * becomes (a | b) & c. position and parenDepth are shared state that the recursive calls advance.
 */
package com.melrinia.support;

import java.util.Vector;

class FilterExpression {
//Сканирующий фильтр
    private FilterNode scanFilter;
//Фильтр доступа по индексу
    private FilterNode indexFilter;
    private int position;
    private int parenDepth = 0;

    /**
     * Any failure, including running past the end of the tokens (as with an empty vector) and the
     * two end checks, is rethrown as "Can't make eval tree." with the cause attached.
     */
    FilterExpression(Vector infix)
        throws ProcessingException {
        try {
            Object[] in = new Object[infix.size()];
            infix.copyInto(in);
            this.position = 0;
            this.scanFilter = parseOperand(in);
            // After the parse, every paren must be closed and every token consumed.
            if (this.parenDepth != 0) {
                throw new ProcessingException("ASSERT: parens!=0");
            }
            if (this.position != in.length) {
                throw new ProcessingException("ASSERT: parser_pos!=array.length");
            }
        } catch (Exception ex) {
            throw new ProcessingException("Can't make eval tree.", ex);
        }
    }

    public boolean matches(RecordBuffer t) {
        return this.scanFilter.evaluate(t);
    }

    void prepare() {
        this.scanFilter.prepare();
    }

    RecordBuffer buildPlan() {
        RecordBuffer plan = new RecordBuffer();
        this.scanFilter.collect(plan);
        return plan;
    }

    /**
     * Reads one token after the tree built so far. '&' or '|' takes a following operand or
     * bracketed group and continues the chain; ')' closes the group and returns to its caller; the
     * end of input returns the tree as it is.
     */
    private FilterNode parseChain(FilterNode first, Object[] in)
        throws ProcessingException {
        if (in.length == this.position) {
            return first;
        }
        Object obj = in[this.position++];
        if (!(obj instanceof Character)) {
            throw new ProcessingException("Unexpected token: " + obj);
        }
        char c = ((Character)obj).charValue();
        if (c == '&') {
            obj = in[this.position++];
            // For example, [a, '&', '(', b, '|', c, ')'] parses b | c up to the ')', then wraps it
            // as And(a, Or(b, c)).
            if ((obj instanceof Character) && (((Character)obj).charValue() == '(')) {
                openParen();
                return parseChain(new AndNode(first, parseOperand(in)), in);
            }
            if (obj instanceof FilterNode) {
                return parseChain(new AndNode(first, (FilterNode)obj), in);
            } else {
                throw new ProcessingException("Unexpected token: " + obj);
            }
        }
        if (c == '|') {
            obj = in[this.position++];
            if ((obj instanceof Character) && (((Character)obj).charValue() == '(')) {
                openParen();
                return parseChain(new OrNode(first, parseOperand(in)), in);
            }
            if (obj instanceof FilterNode) {
                return parseChain(new OrNode(first, (FilterNode)obj), in);
            } else {
                throw new ProcessingException("Unexpected token: " + obj);
            }
        }
        if (c != ')') {
            throw new ProcessingException("Unexpected token: " + ((Character)obj).charValue());
        }
        // Returning first lets the caller that opened the group resume its own chain after the
        // ')'.
        closeParen();
        return first;
    }

    /**
     * A FilterNode starts a chain. A '(' raises the depth and parses a nested operand whose chain
     * ends at the matching ')', after which the outer chain continues.
     */
    private FilterNode parseOperand(Object[] in)
        throws ProcessingException {
        Object obj = in[this.position++];
        if (obj instanceof FilterNode) {
            return parseChain((FilterNode)obj, in);
        } else if ((obj instanceof Character) && (((Character)obj).charValue() == '(')) {
            openParen();
            return parseChain(parseOperand(in), in);
        } else {
            throw new ProcessingException("Unexpected token: " + obj);
        }
    }

    private void openParen() {
        this.parenDepth++;
    }

    private void closeParen()
        throws ProcessingException {
        // A ')' with no open group fails instead of ending the parse early.
        if (this.parenDepth == 0) {
            throw new ProcessingException("Unexpected close paren");
        }
        this.parenDepth--;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("filter[ ");
        if (this.scanFilter != null) {
            sb.append("scan: ").append(this.scanFilter.toString());
        }
        if (this.indexFilter != null) {
            sb.append("index: ").append(this.indexFilter.toString());
        }
        sb.append(" ]");
        return sb.toString();
    }
}
