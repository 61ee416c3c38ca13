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
		while (e.hasMoreElements()) {
			Object arg = e.nextElement();
			String sval = arg.toString();
			String sargVar = "{" + argn + "}";
			StringBuffer res = new StringBuffer();
			int last = 0;
			int curretOccur = sout.indexOf(sargVar);
			int argv = sargVar.length();
			if (argv == 0)
				continue;
			while (curretOccur != -1) {
				res.append(sout.substring(last, curretOccur));
				res.append(sval);
				last = curretOccur + argv;
				curretOccur = sout.indexOf(sargVar, last);
			}
			res.append(sout.substring(last));
			sout = res.toString();
			argn++;
		}
		return sout;
	}
}
