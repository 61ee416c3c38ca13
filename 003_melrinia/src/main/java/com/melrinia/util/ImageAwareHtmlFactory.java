package com.melrinia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Gives img elements their own HtmlImageView; every other element is built by the standard HTML
 * factory.
 */
public class ImageAwareHtmlFactory extends HTMLEditorKit.HTMLFactory
        implements ViewFactory {

    @Override
    public View create(Element elem) {
        // Get the attributes for the element
        AttributeSet attr = elem.getAttributes();

        // Get the element name attribute
        Object elementName =
                attr.getAttribute(StyleConstants.NameAttribute);

        // Check to see if it's a tag we recognize
        if (elementName instanceof HTML.Tag) {
            HTML.Tag kind = (HTML.Tag) elementName;
            // Tag constants are shared instances, so comparing them by identity is enough.
            if (kind == HTML.Tag.IMG) {

                return new HtmlImageView(elem);
            }
        }

        // Pass anything we don't recognize to the superclass
        return super.create(elem);
    }


}
