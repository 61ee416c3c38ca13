package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import javax.imageio.ImageIO;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.ImageView;
import org.junit.jupiter.api.Test;

/**
 * A form's rich-text field (UiBuilder's ekit editor) shows an image its text names by a file path
 * relative to the working folder.
 */
class RichTextImageTest {

    @Test
    void editorShowsAnImageNamedByAFilePath() throws Exception {
        File png = new File("target/rich-text-image.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", png);

        XmlElement xml = new XmlElement();
        xml.parse(new BufferedReader(new StringReader("<ekit-editor id=\"text\"/>")));
        HtmlEditorPane editor = (HtmlEditorPane) UiBuilder.createWidget(xml, new ComponentEventBinder("$"));
        editor.setText("<html><body><p>Logo <img src=\"target/rich-text-image.png\"></p></body></html>");

        HTMLDocument doc = (HTMLDocument) editor.getDocument();
        Element img = doc.getCharacterElement(doc.getLength() - 1);
        while (img.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute) != HTML.Tag.IMG) {
            img = doc.getCharacterElement(img.getStartOffset() - 1);
        }
        ImageView view = (ImageView) editor.getEditorKit().getViewFactory().create(img);
        view.setLoadsSynchronously(true);
        assertEquals(png.getAbsoluteFile().toURI().toURL(), view.getImageURL());
        assertEquals(24f, view.getPreferredSpan(View.X_AXIS), 0.5f);
    }
}
