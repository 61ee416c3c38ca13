/*
 * Filters a document through a stylesheet. A new document with the same base URI is filled by
 * walking the source tree with a DomVisitor that drives a TreeRewriter. rewrite copies an element,
 * keeping only the attributes the stylesheet permits, adds the stylesheet's default attributes,
 * and counts what it drops. transform returns the filtered copy, and equivalent reports whether
 * nothing was dropped.
 */
package com.melrinia.util;

public class Transformer {

    Stylesheet stylesheet;

    public Transformer(Stylesheet stylesheet) {
        Preconditions.checkNotNull(stylesheet);
        this.stylesheet = stylesheet;
    }

    public ContainerNode transform(ContainerNode doc) {
        Preconditions.checkNotNull(doc);
        ContainerNode output = ContainerNode.createDocument(doc.getBaseUri());
        Element2 docel = doc.getDocumentElement();
        // A document with no root element yields an empty output document.
        if (docel != null) {
            countSkipped(docel, output.getDocumentElement());
        }
        return output;
    }

    public boolean equivalent(ContainerNode doc) {
        Preconditions.checkNotNull(doc);
        ContainerNode output = ContainerNode.createDocument(doc.getBaseUri());
        Element2 docel = doc.getDocumentElement();
        int skipped = countSkipped(docel, output.getDocumentElement());
        return skipped == 0;
    }

    /**
     * The rewriter receives this transformer along with both roots. Its skipped count after the
     * walk is the result.
     */
    private int countSkipped(Element2 docel, Element2 output) {
        TreeRewriter rewriter = new TreeRewriter(this, docel, output);
        DomVisitor visitor = new DomVisitor(rewriter);
        visitor.traverse(docel);
        return rewriter.skipped;
    }

    /**
     * The new element keeps the tag name and base URI. Defaults are added after the permitted
     * attributes. Example: three attributes, one of them refused, leaves two in the store plus the
     * defaults, with a skipped count of 1.
     */
    private IndexedRef rewrite(Element2 el) {
        String elname = el.getTagName();
        AttributeStore store = new AttributeStore();
        Element2 output = new Element2(QualifiedName.of(elname), el.getBaseUri(), store);
        int skipped = 0;
        for (Attribute2 attr : (Iterable<Attribute2>) el.getAttributes()) {
            boolean permitted = stylesheet.isPermitted(elname, el, attr);
            if (permitted) {
                store.add(attr);
            } else {
                skipped++;
            }
        }
        store.add(stylesheet.getDefaultAttributes(elname));
        return new IndexedRef(output, skipped);
    }
}
