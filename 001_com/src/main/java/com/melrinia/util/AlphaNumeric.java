package com.melrinia.util;

/**
 * Обёртка над строкой для сравнения числовых и буквенных значений.
 */
public class AlphaNumeric
{
	private String value = "";
	
	/**
	 * Конструктор.
	 */
	public AlphaNumeric(String strValue)
	{
		this.value = strValue;
	}
	
	/**
	 * Сравнение с другим строковым значением посимвольно.
	 */
	public int compareTo(AlphaNumeric alphaNumeric)
	{
		int result = 0;
		// Numbers sort before any non-numeric string; two numbers compare by value, so "10" is
		// greater than "9".
		if(this.isDigit() && alphaNumeric.isDigit())
		{
			result = new java.math.BigDecimal(value).compareTo(new java.math.BigDecimal(alphaNumeric.toString()));
		}
		else if(this.isDigit() && !alphaNumeric.isDigit())
		{
			result = -1;
		}
		else if(!this.isDigit() && alphaNumeric.isDigit())
		{
			result = 1;
		}
		else
		{
			String target =  alphaNumeric.toString();
			// Non-numeric strings are left-padded with spaces to equal length, so shorter ones
			// sort first: "ab" before "abc".
			int delta = value.length() - target.length();
			if (delta > 0) target = this.rSpaceAddon( target, delta);
			else if(delta < 0) return this.rSpaceAddon(value, -delta).compareTo(target);
			result = value.compareTo(target);
		}
		return result;
	}
	
	/**
	 * Вернуть текущее значения в виде String.
	 */
	public String toString()
	{
		return value;
	}
	
	/**
	 * Является ли текущее значение числом.
	 */
	private boolean isDigit()
	{ 
		// An empty string does not count as a number here.
		if (value.length() == 0) return false;
		for(int i=0 ; i<value.length() ; i++) if (!Character.isDigit(value.charAt(i)))  return false;
		return true;
	}
	
	/**
	 * Дополнение строки пробелами слева.
	 */
	private String rSpaceAddon( String inputString,  int len) 
	{
		for (int i=0; i<len; i++) inputString = " " + inputString;
		return  inputString;
	} 
}
