/*
 * Reads a stream that holds a text header followed by raw resource bytes. The constructor consumes
 * the header up to two consecutive newlines, parses it with XmlElement and records name, type and
 * length from each child in order. nextResource then reads the next length bytes for each recorded
 * entry in turn, so the bytes must follow the header in that same order.
 */
package com.melrinia.util;


import java.io.InputStream;

public class ResourceIterator
{
    private InputStream source;
    private int offset;
    class ResourceInfo
    {
        String name;
        String type;
        int length; 

        private ResourceInfo() {}
    }
    private java.util.Enumeration headers;

    public ResourceIterator(InputStream source) throws java.io.IOException
    {	this.source = source;
        parseHeader();
    }

    private void parseHeader() throws java.io.IOException
    {	java.lang.StringBuffer sb=new StringBuffer(); 
        int c;
        int k=0;
        boolean cr=false;
        // Each byte becomes one char with no decoding. Only two '\n' in a row end the header,
        // since a '\r' between them resets the check, and if the stream ends first, everything
        // read counts as header.
        while ((c=source.read()) != -1)
        { k++;

            // two consecutive newlines mean the end of the header
            if ((char)c == '\n')
            {	if (cr) break;
                else cr=true;
            }
            else cr=false;
            sb.append((char)c);
        }

        XmlElement header = new XmlElement();
        header.parseString(sb.toString());
        java.util.Enumeration en = header.enumerateChildren();

        java.util.Vector v=new java.util.Vector();
        while (en.hasMoreElements())
        {
            XmlElement e=(XmlElement) en.nextElement();

            String name=e.getProperty("name");
            int     len=Integer.parseInt(e.getProperty("length"));
            offset=k+Integer.parseInt(e.getProperty("offset"));
            String type=e.getProperty("type");
            ResourceInfo ri=new ResourceInfo();
            ri.length=len; ri.type=type; ri.name=name;
            v.addElement(ri);
        }
        headers=v.elements();
    }

    public boolean hasMoreResources()
    {
        return headers.hasMoreElements();
    }

    public Resource nextResource() throws java.io.IOException
    {
        if (!headers.hasMoreElements())
            throw new IllegalArgumentException("No more resources");

        ResourceInfo ri=(ResourceInfo) headers.nextElement();
        byte[] data=new byte[ri.length];
        int k=0, loc=0;
        // read may return fewer bytes than requested, so the loop repeats until the full length is
        // filled; a zero length finishes after one empty read.
        do {
            k=source.read(data, loc, ri.length-loc);
            if (k<0) throw new java.io.IOException
                    ("Unexpected end of stream encountered, incorrect resource.");
            loc+=k;
        } while (loc<ri.length);

        return new Resource(ri.name, ri.type, data);
    }

    public void close() throws java.io.IOException
    {	source.close();
    }
}
