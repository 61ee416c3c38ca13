/*
 * Fills a template by replacing every {0}, {1}, … with the toString of the argument at that
 * position, in order.
 */
package com.melrinia.ui;

import java.util.Enumeration;
import java.util.Vector;

class MessageFormatter
{
	final MessageSource source;
	private String template;


	public MessageFormatter(MessageSource source, String template)
	{
		this.source = source;
		this.template = template;
	}


	public String format(Vector args)
	{
		int argn = 0;
		Enumeration e = args.elements();
		String sout = template;
		// Each argument rewrites the whole current string, so an argument whose text contains
		// "{1}" is itself replaced by the next argument; "{0} and {0}" with ["x"] gives "x and x".
		while (e.hasMoreElements()) {
			Object arg = e.nextElement();
			String sval = arg.toString();
			String placeholder = "{" + argn + "}";
			StringBuffer res = new StringBuffer();
			int last = 0;
			int occurrence = sout.indexOf(placeholder);
			int placeholderLength = placeholder.length();
			if (placeholderLength == 0)
				continue;
			while (occurrence != -1) {
				res.append(sout.substring(last, occurrence));
				res.append(sval);
				last = occurrence + placeholderLength;
				occurrence = sout.indexOf(placeholder, last);
			}
			res.append(sout.substring(last));
			sout = res.toString();
			argn++;
		}
		return sout;
	}
}
