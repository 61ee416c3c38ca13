/*
 * Turns an HTML string into text by running the parser from CustomHtmlEditorKit with an
 * RtfParserCallback as the collector and returning whatever that collector gathered.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.html.HTMLEditorKit;

public class HtmlStripper
{
    public HtmlStripper(RtfWriter rtfwriter)
    {
        owner = rtfwriter;
    }

    public String stripHtml(String s)
    {
        HTMLEditorKit.Parser parser = (new CustomHtmlEditorKit(this)).getParser();
        RtfParserCallback htmltextcollector = new RtfParserCallback(this);
        try
        {
            // The false flag means charset directives in the HTML are not ignored.
            parser.parse(new StringReader(s), htmltextcollector, false);
        }
        catch(IOException ex)
        {
            // A read failure is only printed, and whatever the collector gathered up to then is
            // still returned.
            System.err.println(ex);
        }
        return htmltextcollector.getResult();
    }

    final RtfWriter owner;
}
