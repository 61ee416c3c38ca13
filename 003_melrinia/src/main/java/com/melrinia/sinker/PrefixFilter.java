package com.melrinia.sinker;

import com.melrinia.util.Predicate;

/**
 * Условие фильтрации по префиксу значения
 * 
 */
class PrefixFilter implements Predicate {

	/**
	 * Метод проверяет соответствие ссылки и заданного префикса
	 * 
	 * @see Predicate#matches(Object)
	 */
	@Override
	public boolean matches(Object obj) {
		/*
		 * Смотрим на 0-ой или 4-ый элемент массива
		 */

		Object path_to_check = ((Object[]) obj)[useAltIndex ? 4 : 0];				
		// The trailing "/" makes "a" match "a/x" but not "ab/x". The chosen element must not be
		// null, or toString() throws.
		return path_to_check.toString().startsWith(prefix+"/");
	}

	/**
	 * Признак проверки элемента с индексом 4 вместо 0
	 */
	final boolean useAltIndex;

	final String prefix;

	/**
	 * Not read by matches(); it is only stored here.
	 */
	final IdParser resolver;

	PrefixFilter(IdParser resolver, boolean useAltIndex, String prefix) {
		this.resolver = resolver;
		this.useAltIndex = useAltIndex;
		this.prefix = prefix;
	}

}
