/*
 * Base for parsers that turn an input string into a ContainerNode document. doParse first sets up
 * the reader, tokeniser and open-element stack, then runParser pulls tokens until EOF and passes
 * each one to the subclass's process method. The start and end tag helpers send synthetic tags
 * through process, reusing one token of each kind.
 */
package com.melrinia.util;

import java.util.ArrayList;

abstract class TreeBuilder {

    CharReader reader;
    Tokeniser tokeniser;
    protected ContainerNode document; // current doc we are building into
    protected ArrayList stack; // the stack of open elements
    protected String baseUri; // current base uri, for createing new elements
    protected Token currentToken; // the token being processed
    protected ParseSettings errors; // (optional) error tracker

    private StartTagToken startTag = new StartTagToken();
    private EndTagNode endTag = new EndTagNode();

    /**
     * Must run before runParser, because it creates the tokeniser, the fresh document and the
     * stack that parsing fills, and calling it again drops the previous document.
     */
    protected void initialiseParse(String input, String baseUri, ParseSettings errors) {

        Preconditions.notNull((Object) input, "String input must not be null");
        Preconditions.notNull((Object) baseUri, "BaseURI must not be null");

        document = new ContainerNode(baseUri);
        reader = new CharReader(input);
        this.errors = errors;
        tokeniser = new Tokeniser(reader, errors);
        stack = new ArrayList(32);
        this.baseUri = baseUri;

    }

    ContainerNode parse(String input, String baseUri) {
        return doParse(input, baseUri, ParseSettings.htmlDefault());
    }

    ContainerNode doParse(String input, String baseUri, ParseSettings errors) {

        initialiseParse(input, baseUri, errors);
        runParser();
        return document;

    }

    protected void runParser() {

        while (true) {
            Token token = tokeniser.read();
            process(token);
            // The token is cleared with copy after processing, and the EOF token is still
            // processed before the type check ends the loop.
            token.copy();

            if (token.type == StringTags.EOF) {
                break;
            }
        }
    }

    protected abstract boolean process(Token token);

    protected boolean processStartTag(String name) {

        if (currentToken == startTag) { // don't recycle an in-use token
            return process(new StartTagToken().name(name));
        }

        return process(startTag.reset().name(name));
    }

    public boolean processStartTag(String name, AttributeStore attrs) {

        if (currentToken == startTag) { // don't recycle an in-use token
            return process(new StartTagToken().nameAttr(name, attrs));
        }

        startTag.reset();
        startTag.nameAttr(name, attrs);
        return process(startTag);

    }

    protected boolean processEndTag(String name) {

        if (currentToken == endTag) { // don't recycle an in-use token
            return process(new EndTagNode().name(name));
        }
        return process(endTag.reset().name(name));

    }

    /**
     * Returns the top of the open-element stack, or null when the stack is empty, as it is before
     * any element has been pushed.
     */
    protected Element2 currentElement() {

        int size = stack.size();

        return size > 0 ? (Element2) stack.get(size - 1) : null;

    }

}
