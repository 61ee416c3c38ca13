/*
 * Writes an XmlElement tree to a stream as indented XML encoded in Cp1251, which matches the
 * WINDOWS-1251 declaration. Calls go writeHeader first, which emits the declaration and the root
 * start tag and remembers the root name, then writeElement for each child, then writeFooter to
 * close the root. Each child starts one indent level in and its own children go one level deeper,
 * four spaces per level, with lines ended by CR LF.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.ibank.export.ExportTextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public class XmlWriter {
    private static final String START_TAG_FORMAT = "<{0}>";
    private static final String END_TAG_FORMAT = "</{0}>";
    private static final String EMPTY_TAG_FORMAT = "<{0}/>";
    private static final String SPACE = " ";
    private static final int INITIAL_INDENT = 0;
    private static final int INDENT_STEP = 4;
    private static final String ATTR_FORMAT = "{0}=\"{1}\"";
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"WINDOWS-1251\"?>";
    private final OutputStream out;
    private String rootName;

    public XmlWriter( OutputStream out ) {
        this.out = out;
    }

    public void writeHeader( XmlElement root ) throws IOException {
        writeLine( "<?xml version=\"1.0\" encoding=\"WINDOWS-1251\"?>", INITIAL_INDENT );
        writeLine( MessageFormat.format( START_TAG_FORMAT, buildStartTag( root ) ), INITIAL_INDENT );
        rootName = root.getName();
    }

    public void writeElement( XmlElement element ) throws IOException {
        writeNode( element, INITIAL_INDENT + 1 );
    }

    public void writeFooter() throws IOException {
        // The closing root tag gets no line break after it and uses the name saved by writeHeader.
        out.write( MessageFormat.format( END_TAG_FORMAT, rootName ).getBytes( "Cp1251" ) );
    }

    private void writeNode( XmlElement element, int indent ) throws IOException {
        final String text = element.getText();
        // Picks one of three forms. No children and blank text give <name/>. Non-blank text gives
        // one line with start tag, text and end tag, leaving any children out. Otherwise the start
        // and end tags each get their own line around the children.
        if( element.getChildren().isEmpty() && ExportTextUtils.isBlank( text ) ) {
            writeLine( MessageFormat.format( EMPTY_TAG_FORMAT, buildStartTag( element ) ), indent );
        } else if( ExportTextUtils.isNotBlank( text ) ) {
            final String sb = MessageFormat.format( START_TAG_FORMAT, buildStartTag( element ) ) +
                    text +
                    MessageFormat.format( END_TAG_FORMAT, element.getName() );
            writeLine( sb, indent );
        } else {
            writeLine( MessageFormat.format( START_TAG_FORMAT, buildStartTag( element ) ), indent );
            for( XmlElement subitem : ( List<XmlElement> )element.getChildren() ) {
                writeNode( subitem, indent + 1 );
            }
            writeLine( MessageFormat.format( END_TAG_FORMAT, element.getName() ), indent );
        }
    }

    private void writeLine( String line, int indent ) throws IOException {
        // Indent 2 builds the pattern "%8s%s", which pads an empty string to eight spaces before
        // the line; indent 0 adds nothing.
        String outLine = indent == INITIAL_INDENT ? line :
                String.format( MessageFormat.format( "%{0}s%s", indent * INDENT_STEP ), "", line );
        out.write( outLine.getBytes( "Cp1251" ) );
        out.write( "\r\n".getBytes( "Cp1251" ) );
    }

    private String buildStartTag( XmlElement element ) {
        StringBuilder sb = new StringBuilder();
        sb.append( element.getName() );
        // Attributes follow the order of getAttributeNames, each written as a space and
        // key="value" with the value escaped.
        for( String key : Collections.list( element.getAttributeNames() ) ) {
            KeyValue keyValue = new KeyValue( key, element.getAttribute( key ) );
            sb.append( SPACE ).append( MessageFormat.format( ATTR_FORMAT, keyValue.getKey(), escapeXml( keyValue.getValue() ) ) );
        }
        return sb.toString();
    }

    private static String escapeXml( String s ) {
        if( s == null ) {
            return null;
        }
        // Ampersands are replaced first so that the entities added afterwards keep their own &;
        // for example, a<"b" becomes a&lt;&quot;b&quot;.
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
