/*
 * Strips leading zeros from integer "number" fields, meaning those whose rule contains 'i', by
 * round-tripping the value through BigInteger.
 */
package com.melrinia.imp.core.fields;

import com.melrinia.imp.core.content.InfField;
import com.melrinia.imp.core.source.IFieldMetaSource;

import java.math.BigInteger;

public class NumberFieldsPreparer extends AbstractFieldsPreparer {

	public NumberFieldsPreparer(IFieldMetaSource metaAdapter) {
		super(metaAdapter);
	}

	@Override
	boolean acceptField(InfField fieldMeta) {
		String rule = fieldMeta.getFormatterRule();		
        return "number".equals(fieldMeta.getFormatter()) && (rule.indexOf('i') != -1);
	}

	@Override
	String prepareField(String value, InfField fieldMeta) {
		// "007" becomes "7" and "00" becomes "0". A single "0" is untouched. Values that
		// BigInteger cannot parse, such as "0x1" or "01.5", fall through unchanged.
		if(value!=null && value.startsWith("0") && value.length() > 1)
		{
			try 
			{
				return new BigInteger(value).toString();
			}
			catch(NumberFormatException ex)
			{
				/*NOP*/
			}
		}
		return value;
	}

}
