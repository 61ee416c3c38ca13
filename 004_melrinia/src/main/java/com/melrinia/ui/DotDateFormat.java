/*
 * Text format for dates with two-digit day and month groups. It inserts a dot as the digits are
 * typed and, when parsing, measures how far the input matches that shape.
 */
package com.melrinia.ui;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.StringTokenizer;

public class DotDateFormat extends CharFilterFormat
{
	public DotDateFormat(char delimiter)
	{
		super("0123456789"+delimiter, 10);
		setInverted(true);
	}

	public StringBuffer appendFiltered(String value, StringBuffer result, FieldPosition fieldPosition) 
	{
		StringBuffer formatted = new StringBuffer(value);
		// After two or five characters, a dot is added: "12" becomes "12." and "12.05" becomes
		// "12.05.".
		if(value.length()==2||value.length()==5)
			value +=".";
		formatted = new StringBuffer(value);
		return formatted;
	}

	public String parseFiltered(String text, ParsePosition position) 
	{
		int start = position.getIndex(), idx = start;
		String filtered= super.parseFiltered(text, position);
		StringTokenizer st = new StringTokenizer(filtered,".");
		int i=0;
		// If the filtered text is "12.05.2023", the token lengths 2, 2 and 4 give idx 8 and i 3,
		// and two dots bring idx to 10. If the filtered text is "123", the over-long first group
		// counts as 2, so the result is "12".
		while(st.hasMoreTokens()&& i<=2)
		{
			String t=st.nextToken();
			if(t.length()>2 && i!=2)
			{
				idx+=2;
				i++;
				break;
			}
			idx+=t.length();
			i++;
		}
		
		// count the delimiters between the parsed parts
		i--;
		idx+=i;
		
		// With no tokens, i drops to -1, and the clamp yields an empty result at the start index.
		if(idx<start)
			idx = start;
		
		position.setIndex(idx);
		return text.substring(start, idx);
	}
}
