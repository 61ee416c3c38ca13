package com.melrinia.util;

/**
 * Интерфейс, имплементация которого определяет возможность сравнения. Например два FlexObject или списка значений.
 */
public interface Comparable
{
	/**
	 * Values for compare results; iCollating_ctl is passed straight through to implementations.
	 */
	public final static int LESS_THAN = -1;
	public final static int EQUAL = 0;
	public final static int GREATER_THAN = 1;

	/**
	 * Единственный метод интерфейса.
	 * С его помощью и реализуется сравнение.
	 */
	public int compare(Object first, Object second, int iCollating_ctl);
}
