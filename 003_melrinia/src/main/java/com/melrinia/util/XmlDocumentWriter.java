package com.melrinia.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlDocumentWriter
{
    protected DocumentBuilderFactory builderFactory;

    public XmlDocumentWriter()
    {
        builderFactory = DocumentBuilderFactory.newInstance();
    }

    public Document toDocument(ContainerNode containerNode)
    {
        Preconditions.checkNotNull(containerNode);
        Document doc;
        try
        {
            // Set on the shared factory each time, just before a builder is created, so every
            // document built here is namespace aware.
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            doc = builder.newDocument();
        }
        catch(ParserConfigurationException pcex)
        {
            // A parser configuration failure is rethrown unchecked.
            throw new IllegalStateException(pcex);
        }
        writeDocument(containerNode, doc);
        return doc;
    }

    public void writeDocument(ContainerNode containerNode, Document doc)
    {
        if(!StringUtil.isEmpty(containerNode.getDocumentUri()))
            doc.setDocumentURI(containerNode.getDocumentUri());
        // Only the element at index 0 is visited, and it becomes the root of the output.
        Element2 rootNode = containerNode.getElement(0);
        DomVisitor visitor = new DomVisitor(new DomWrapper(doc));
        visitor.visit(rootNode);
    }

    public String toXmlString(Document doc)
    {
        try
        {
            DOMSource source = new DOMSource(doc);
            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            // newTransformer without a stylesheet copies the tree unchanged, using the default
            // output settings.
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            return stringWriter.toString();
        }
        catch(TransformerException tex)
        {
            throw new IllegalStateException(tex);
        }
    }
}
