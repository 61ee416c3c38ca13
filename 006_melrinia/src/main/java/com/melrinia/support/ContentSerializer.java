/*
 * Converts between ContentStream text and DefaultContent key-value data, encoding through Cp1251.
 * populate handles a config node by its shape: a null node writes the stream's empty value, a
 * branch node has its children filled from the parsed keys, and a leaf takes the parsed object
 * whole.
 */
package com.melrinia.support;

import com.melrinia.document.DefaultContent;

import java.io.ByteArrayInputStream;

public class ContentSerializer extends AbstractSerializer {

    public ContentSerializer(Class targetType) {
        super(17, targetType);
    }

    @Override
    public void populate(ConfigNode config, ContentStream content) {
        if (config == null) {
            content.writeString(content.emptyValue());

        } else if (!config.isLeaf()) {
            fillFields(config, content);

        } else {
            config.setValue(parse(content));
        }
    }

    private void fillFields(ConfigNode target,
                                   ContentStream source) {

        DefaultContent data = (DefaultContent)parse(source);

        // Stops once as many children are filled as the node has keys, or when the parsed keys run
        // out; a key with no matching child is skipped.
        for (int i = 0, filled = 0;
             filled < target.getKeyCount() && i < data.getNumKeys();
             i++) {
            
            ConfigNode inner = target.getChild(data.getKey(i));
            if (inner == null) {
                continue;
            }

            inner.setValue(data.getValue(inner.getName()));
            filled++;
        }
        
    }   // fillFields()

    @Override
    public Object parse(ContentStream content) {
        try {
            return DefaultContent.createFrom(
                new ByteArrayInputStream(
                    content.getText().getBytes("Cp1251")
                ),
                "Cp1251"
            );
        } catch (Exception ex) {
            // Any encoding or parse failure surfaces as a SerializationException with an empty
            // message.
            throw new SerializationException("", ex);
        }
    }

    @Override
    public void format(Object content,
                       ContentStream target) {

        DefaultContent c = (DefaultContent)content;
        // This changes the caller's object in place: each newline in a value becomes a backslash
        // followed by n, so a value spanning two lines is written on one.
        for (int i = 0; i < c.getNumKeys(); i++) {

            String key = c.getKey(i);
            c.set(key, c.getValue(key).replaceAll("\n", "\\\\n"));
        }

        target.write(content.toString());
    }   // format()

}
