package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>AccountBalances</code> is a set of operations header fields values
 *
 */
public class AccountBalances {
	/** Input balance value */
	private static final String IB_KEY = "IB";
	/** Output balance value */
	public static final String OB_KEY = "OB";
	/** Debet total turnover value */
	private static final String DV_KEY = "DV";
	/** Credit total turnover value */
	private static final String CV_KEY = "CV";
	/** Account number */
	public static final String AC_KEY = "AC";
	/** Currency ISO code */
	public static final String CUR_KEY = "CUR";
	/** Name of bank */
	public static final String BANK_NAME_KEY = "BANK_NAME";
	/**
	 * Key with no getter; read it through getValue.
	 */
	public static final String LOD_KEY = "LOD";

	/** List of numeric values among AccountBalances values */
	private static final List<String> DECIMAL_KEYS = Arrays.asList(new String[]{IB_KEY, OB_KEY, DV_KEY, CV_KEY});
	/** AccountBalances values by key */
	private Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Constructs new {@link AccountBalances}, filled with values from any given <code>XmlElement</code>
	 * representation of this structure,
	 * where values are represented as values of direct child nodes
	 * @param element XML representation of account data
	 */
	@SuppressWarnings("unchecked")
	public AccountBalances(XmlElement element)
	{
		for(Enumeration<XmlElement> fields = element.getChildElements(); fields.hasMoreElements(); ) {
			XmlElement field = fields.nextElement();
			String key = field.getName();
			String value = field.getValue();

			// Decimal fields should be converted to BigDecimal values
			Object convertedValue = value;
			// Only IB, OB, DV and CV become BigDecimal; a non-numeric or empty text in one of them
			// makes the constructor throw NumberFormatException. All other fields stay as strings.
			if(DECIMAL_KEYS.contains(key))
				convertedValue = new BigDecimal(value);

			// A repeated child name overwrites the earlier value, so the last occurrence wins.
			values.put(key, convertedValue);
		}
	}

	/**
	 * Stores the value as given, with no conversion, so the typed getters may fail with
	 * ClassCastException if a decimal key gets a non-BigDecimal.
	 */
	public void setValue(String key, Object value) {
		values.put(key, value);
	}
	
	/**
	 * Gets AccountBalances's input balance value
	 * @return formatted input balance
	 */
	public String getIb()
	{
		// Casts without a check; an absent IB key passes null to the formatter.
		return AmountFormatter.format((BigDecimal) values.get(IB_KEY));
	}

	/**
	 * Gets AccountBalances's output balance value
	 * @return formatted output balance
	 */
	public String getOb()
	{
		return AmountFormatter.format((BigDecimal) values.get(OB_KEY));
	}

	/**
	 * Gets AccountBalances's currency code
	 * @return ISO code or null if there is no code in document
	 */
	public String getCurrency()
	{
		return (String) values.get(CUR_KEY);
	}

	/**
	 * Gets debet sum of all operations on this account
	 * @return formatted sum of debet turnovers
	 */
	public String getDv()
	{
		return AmountFormatter.format((BigDecimal) values.get(DV_KEY));
	}
	/**
	 * Gets credit sum of all operations on this account
	 * @return formatted sum of credit turnovers
	 */
	public String getCv()
	{
		return AmountFormatter.format((BigDecimal) values.get(CV_KEY));
	}
	
	/**
	 * Returns the raw stored object: BigDecimal for the decimal keys, String for fields read from
	 * XML.
	 */
	public Object getValue(String key) {
		return values.get(key);
	}
}
