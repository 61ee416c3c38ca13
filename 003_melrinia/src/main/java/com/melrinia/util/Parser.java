package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reads LISP text (Cp1251) into the interpreter's values: "(" ... ")" lists, strings in double or
 * single quotes, numbers, #t/#f, nil, names and module-qualified names ("module::name"); ";"
 * starts a comment. parse gives a list of the top-level forms, which the interpreter evaluates in
 * order. Each value records the source name as its label and its line as its kind.
 */
public class Parser {

    /** Error codes of the LoadException thrown for malformed text. */
    public static final int ERROR_IO = 1;
    public static final int ERROR_SYNTAX = 2;

    private final Tokenizer tokenizer;

    private final String sourceName;

    public Parser(InputStream is) {
        this(is, null);
    }

    public Parser(InputStream is, String sourceName) {
        try {
            tokenizer = new Tokenizer(new InputStreamReader(is, "Cp1251"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        this.sourceName = sourceName;
        tokenizer.resetSyntax();
        tokenizer.wordChars(33, 255);
        tokenizer.whitespaceChars(0, ' ');
        tokenizer.ordinaryChar('(');
        tokenizer.ordinaryChar(')');
        tokenizer.commentChar(';');
        tokenizer.quoteChar('"');
        tokenizer.quoteChar('\'');
        tokenizer.parseNumbers();
    }

    public ExprValue parse() throws InterpreterException, LoadException {
        Vector forms = new Vector();
        int line = tokenizer.lineno();
        while (next() != Tokenizer.TT_EOF) {
            forms.addElement(readForm());
        }
        return mark(Atoms.newList(forms), line);
    }

    private int next() throws LoadException {
        try {
            return tokenizer.nextToken();
        } catch (IOException e) {
            throw new LoadException(e.getMessage(), ERROR_IO, sourceName);
        }
    }

    /** Reads the form that starts with the current token. */
    private ExprValue readForm() throws InterpreterException, LoadException {
        int line = tokenizer.lineno();
        switch (tokenizer.ttype) {
            case '(':
                Vector items = new Vector();
                while (next() != ')') {
                    if (tokenizer.ttype == Tokenizer.TT_EOF)
                        throw new LoadException("Unclosed list", ERROR_SYNTAX,
                                sourceName + ":" + line);
                    items.addElement(readForm());
                }
                return mark(Atoms.newList(items), line);
            case ')':
                throw new LoadException("Unexpected )", ERROR_SYNTAX, sourceName + ":" + line);
            case '"':
            case '\'':
                return mark(Atoms.newString(tokenizer.sval), line);
            case Tokenizer.TT_NUMBER:
                return mark(Atoms.newNumber(tokenizer.nval), line);
            case Tokenizer.TT_WORD:
                return mark(word(tokenizer.sval), line);
            default:
                return mark(Atoms.newName(String.valueOf((char) tokenizer.ttype)), line);
        }
    }

    private ExprValue word(String word) throws InterpreterException {
        if (word.equals("nil"))
            return new Atoms("@", null, Atoms.TYPE_NIL_INDEX);
        if (word.startsWith("#t") || word.startsWith("#f"))
            return new Atoms("@", word, Atoms.TYPE_BOOL_INDEX);
        int qualifier = word.indexOf("::");
        if (qualifier > 0)
            return Atoms.newQualifiedName(word.substring(0, qualifier), "@", word.substring(qualifier + 2));
        return Atoms.newName(word);
    }

    private ExprValue mark(ExprValue value, int line) {
        value.setLabel(sourceName);
        value.setKind(line);
        return value;
    }
}
