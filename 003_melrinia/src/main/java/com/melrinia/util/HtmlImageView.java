package com.melrinia.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.ImageView;

/**
 * The rich-text editor's image: a src that is no URL (the document has no base, or names a file
 * path) is read as a file path, relative to the working folder.
 */
class HtmlImageView extends ImageView {

    HtmlImageView(Element elem) {
        super(elem);
    }

    @Override
    public URL getImageURL() {
        URL url = super.getImageURL();
        if (url != null) {
            return url;
        }
        String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
        if (src == null) {
            return null;
        }
        File file = new File(src);
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
