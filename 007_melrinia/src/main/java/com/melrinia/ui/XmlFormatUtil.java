package com.melrinia.ui;

import java.math.BigDecimal;

import com.melrinia.ibank.export.ExportTextUtils;

/**
 * Вспомогательный класс для генерации XML
 */
public class XmlFormatUtil
{
	public static final String NAMESPACE = "urn:cbr-ru:ed:v2.0";
	
	private XmlFormatUtil()
	{
	}
	
	/**
	 * Преобразование кода по правилам ЦБ РФ
	 * @param code
	 * 		код БИК или номер счета банка-корреспондента
	 * @return
	 * 		последние семь цифр переданного кода с тремя дополнительными нулями справа
	 */
	public static String expandCode(String code)
	{
		// Takes the last seven characters plus "000", e.g. "044525225" gives "4525225000". Codes
		// shorter than seven characters throw StringIndexOutOfBoundsException.
		return code.substring(code.length() - TAIL_LENGTH) + "000";
	}
	
	/**
	 * Преобразование бликового статуса PAYMNT_STATE в значение, 
	 * принятое в ПКО, и обратное. 
	 * @param status
	 * 		статус из PAYMNT_STATE либо значение атрибута STATUS
	 * @param upload
	 * 		<code>true</code> - преобразовать PAYMNT_STATE,
	 * 		<code>false</code> - преобразовать STATUS
	 * @return 
	 * 		преобразованное значение
	 */
	public static String toStatusCode(String status, boolean upload)
	{
		// Upload maps "-1" to "2" and anything else to "1"; download maps "-1" to "1" and anything
		// else to "2". A null status counts as "anything else".
		return "-1".equals(status) == !upload ? "1" : "2";
	}
	
	/**
	 * Преобразование рублей в копейки 
	 * @param rub
	 * 		сумма в текстовом виде
	 * @return
	 * 		сумма в копейках с целочисленном текстовом представлении
	 */
	public static String toKopecks(String rub)
	{
		// Rounds toward positive infinity, e.g. "12.345" gives 1235 and "-12.345" gives -1234.
		// Non-numeric text throws NumberFormatException.
		return String.valueOf(new BigDecimal(rub).multiply(HUNDRED).setScale(0, BigDecimal.ROUND_CEILING));
	}
	
	/**
	 * Приведение кода БИК к требуемой длине 9 цифр
	 * @param bik
	 * 		значение БИК
	 * @param defValue
	 * 		значение по умолчанию
	 * @return
	 * 		преобразованное значение
	 */
	public static String normalizeBik(String bik, String defValue)
	{
		if(ExportTextUtils.isBlank(bik))
			return defValue; 
		int len = bik.length();
		// Shorter values are left-padded with zeros, e.g. "12345" gives "000012345"; longer values
		// keep their last nine characters.
		if(len < 9)
			return String.format("%0" + (9 - len) + "d%s", 0, bik);
		else if(len > 9)
			return bik.substring(len - 9);
		
		return bik;
	}

	/**
	 * Количество конечных цифр в номере счета для преобразования
	 */
	private static final int TAIL_LENGTH = 7;

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

}
