package com.melrinia.util;

import java.io.IOException;

/**
 * Converts the HTML of a URL, or of the elements matching a selector, to plain text.
 */
public class HtmlToPlainText {
    private static final String USER_AGENT = "Mozilla/5.0 (jsoup)";
    private static final int TIMEOUT_MS = 5000;

    public static void main(String... args) throws IOException {
        // One or two arguments are accepted: the URL and an optional CSS selector.
        Preconditions.check(args.length == 1 || args.length == 2, "usage: java -cp jsoup.jar org.jsoup.examples.HtmlToPlainText url [selector]");
        final String url = args[0];
        final String selector = args.length == 2 ? args[1] : null;

        // fetch the specified URL and parse to a HTML DOM
        final Document doc = XmlLoader.compileTemplate(url).userAgent(USER_AGENT).timeout(TIMEOUT_MS).get();

        HtmlToPlainText formatter = new HtmlToPlainText();

        if (selector != null) {
            // get each element that matches the CSS selector
            for (Element2 element : (Iterable<Element2>) doc.select(selector)) {
                String plainText = formatter.getPlainText(element); // format that element to plain text
                System.out.println(plainText);
            }
        } else { // format the whole doc
            String plainText = formatter.getPlainText(doc);
            System.out.println(plainText);
        }

    }

    /**
     * Format an Element2 to plain-text
     * @param element the root element to format
     * @return formatted text
     */
    public String getPlainText(final Element2 element) {
        // A new visitor is built on each call, so no text carries over between calls.
        final PlainTextVisitor formatter = new PlainTextVisitor(this);
        final NodeTraversor traversor = new NodeTraversor(formatter);
        traversor.traverse(element); // walk the DOM with the formatter

        return formatter.toString();
    }

}
