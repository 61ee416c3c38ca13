package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfRate;
import com.melrinia.imp.core.source.IRateSource;

/**
 * Реализация источника данных для курса валют
 *
 */
public class RateSource implements IRateSource {

	/**
	 * @see IRateSource#getBankRate(String, String, String, String)
	 */
	@Override
	public InfRate getBankRate(String rateFrom, String rateTo, String rateMethod, String documentDate) {
		// Always returns null; no bank rate is provided by this source.
		return null;
	}

}
