/*
 * Gives each thread its own SimpleDateFormat, created lazily from one fixed pattern, so no
 * formatter instance is shared between threads.
 */
package com.melrinia.ui;

import java.text.SimpleDateFormat;

/** DateFormatThreadLocal - Локальный класс для хранения SimpleDateFormat */
class DateFormatThreadLocal extends ThreadLocal 
{
	private final String pattern;

  /**
   * Конструктор класса
   */
	public DateFormatThreadLocal(String pattern) 
	{
		this.pattern = pattern;
	}

	@Override
	protected SimpleDateFormat initialValue()
	{
        return new SimpleDateFormat(this.pattern);
	}
}
