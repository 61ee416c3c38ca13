package com.melrinia.util;

/**
 * Осуществляет сравнения двух хранимых кодеком значений.
 *
 */
public abstract class ItemComparator {
	/**
	 * Subclasses define what equality of two stored values means.
	 */
	protected ItemComparator() {
		super();
	}

	/**
     * Осуществляет сравнения значений.
     * @param e1 первое значение.
     * @param e2 второе значение.
     * @return в случае равенства значений <code>true</code>, 
     * в противном случае <code>false</code>.
     */
    public abstract boolean compare(Element2 e1, Element2 e2);
}
