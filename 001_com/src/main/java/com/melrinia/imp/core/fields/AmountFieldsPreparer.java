/*
 * Normalizes the number of decimal places in "number" fields, to match the count given in the
 * formatter rule. Extra trailing zeros are dropped and missing zeros are padded.
 */
package com.melrinia.imp.core.fields;

import com.melrinia.imp.core.content.InfField;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.utils.ImportUtils;

public class AmountFieldsPreparer extends AbstractFieldsPreparer 
{
	public AmountFieldsPreparer(IFieldMetaSource metaAdapter)
	{
		super(metaAdapter);
	}

	@Override
	boolean acceptField(InfField fieldMeta) 
	{		
		String rule = fieldMeta.getFormatterRule();
		// The rule must contain a dot, because the decimal count is read from the text after it.
		return "number".equals(fieldMeta.getFormatter()) && rule.contains(".");		
	}

	@Override
	String prepareField(String val, InfField fieldMeta)
	{		
		if(ImportUtils.isEmpty(val)) return val;
		
		int charsAfterDotCount = getCountCharsAfterDot(val);				
		int digitsAfterDotRuleCount = getFormatterCountNumbersAfterDot(fieldMeta.getFormatterRule());
		// Example with a rule count of 2. For "10.500", three chars follow the dot, so indexFrom
		// is 5 and the tail "0" is cut, giving "10.50". For "10.505" the extra digit is nonzero,
		// so the value is returned unchanged.
		if(charsAfterDotCount > digitsAfterDotRuleCount)
		{
			int indexFrom = val.length() - (charsAfterDotCount - digitsAfterDotRuleCount);
			if(isZeroString(val.substring(indexFrom)))
			{
				return val.substring(0, indexFrom);
			}
			else
			{
				return val;
			}
		}
		StringBuilder sb = new StringBuilder(val);
		// With no dot, one is added before padding, so "10" with a count of 2 becomes "10.00".
		if(charsAfterDotCount==0) sb.append(".");
		for(int i=0;i<(digitsAfterDotRuleCount-charsAfterDotCount); i++)
		{
			sb.append("0");
		}
		return sb.toString();		
	}
	
	private int getCountCharsAfterDot(String val)
	{
		return val.contains(".")?val.substring(val.indexOf(".") + 1).length():0;		
	}
	
	private int getFormatterCountNumbersAfterDot(String formatterRule)
	{
		String countNumbers= formatterRule.substring(formatterRule.indexOf(".")+1);
		// Parses the digits between the first dot and the first 'd' of the rule, so ".2d" yields
		// 2.
		return Integer.parseInt(countNumbers.substring(0, countNumbers.indexOf("d")));
	}
	
	private boolean isZeroString(String str)
	{
		for(int i=0;i<str.length();i++){
			if(str.charAt(i)!='0') return false;
		}
		return true;
	}
}
