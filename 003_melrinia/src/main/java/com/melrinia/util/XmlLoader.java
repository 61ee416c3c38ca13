/*
 * Static entry points that pass XML text, files, streams and URLs to the parsers and template
 * loader, and run stylesheet transforms. Whole documents go through parseDocument or StreamParser,
 * while parseRaw and every transform method use parseFragment. Overloads without an encoding hint
 * or base URL fill in a fixed default and delegate.
 */
package com.melrinia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class XmlLoader {
    /**
     * Private, so no other class can create an instance.
     */
    private XmlLoader() {
    }

    public static ContainerNode parseString(String xml, String encodingHint) {
        return ParseOptions.parseDocument(xml, encodingHint);
    }

    public static ContainerNode parseStringWith(String xml,
        String encodingHint, ParseOptions options) {
        // Parses through the given options instance rather than the static parseDocument.
        return options.parseString(xml, encodingHint);
    }

    public static ContainerNode parseString(String xml) {
        return ParseOptions.parseDocument(xml, "");
    }

    public static Template compileTemplate(String template) {
        return TemplateFactory.fromString(template);
    }

    public static ContainerNode parseFile(File file, String encodingHint,
        String baseUrl) throws IOException {
        return StreamParser.parseFile(file, encodingHint, baseUrl);
    }

    public static ContainerNode parseFile(File file, String encodingHint)
        throws IOException {
        // The file's absolute path serves as the base URL.
        return StreamParser.parseFile(file, encodingHint,
            file.getAbsolutePath());
    }

    public static ContainerNode parseStream(InputStream is,
        String encodingHint, String baseUrl) throws IOException {
        return StreamParser.parseStream(is, encodingHint, baseUrl);
    }

    public static ContainerNode parseStreamWith(InputStream is,
        String encodingHint, String baseUrl, ParseOptions options)
        throws IOException {
        return StreamParser.parseStreamWith(is, encodingHint, baseUrl, options);
    }

    public static ContainerNode parseRaw(String data, String encodingHint) {
        return ParseOptions.parseFragment(data, encodingHint);
    }

    public static ContainerNode parseRaw(String data) {
        return ParseOptions.parseFragment(data, "");
    }

    public static ContainerNode fetch(URL url, int timeout) throws IOException {
        Template template = TemplateFactory.fromUrl(url);
        template.setTimeout(timeout);

        return template.load();
    }

    public static String transformToString(String xml, String encodingHint,
        Stylesheet sheet) {
        ContainerNode node = parseRaw(xml, encodingHint);

        // The transformed node's content is serialized back to markup text.
        return new Transformer(sheet).transform(node).getContent()
                                           .toMarkup();
    }

    public static String transformToString(String xml, Stylesheet sheet) {
        return transformToString(xml, "", sheet);
    }

    public static String transformToStringWith(String xml, String encodingHint,
        Stylesheet sheet, TransformParams params) {
        ContainerNode node = parseRaw(xml, encodingHint);

        node = new Transformer(sheet).transform(node);
        // Params are applied to the transformed node, not the parsed input, before serializing.
        node.applyParams(params);
        return node.getContent().toMarkup();
    }

    public static boolean isWellFormed(String xml, Stylesheet sheet) {
        ContainerNode node = parseRaw(xml, "");

        // The answer comes from the stylesheet's Transformer, so it depends on sheet as well as on
        // the input.
        return new Transformer(sheet).isValid(node);
    }
}
