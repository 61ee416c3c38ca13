package com.melrinia.sinker;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *	Исключение, вызываемое компонентами в процессе обработки запросов. 
 *  Если в процессе обработки запроса возникает исключение типа {@link Throwable}, 
 *  то рекомендуется преобразовать его в ServiceException.
 */
public class ServiceException extends java.lang.Exception
{
	private int code; 
	
	/**
	 *  Возвращает код ошибки.
	 */
	public int getCode()
	{
		return code;
	}

	private Throwable cause;
	
	/**
	 * Создать исключение.
	 * @param errorCode Код ошибки
	 * @param message Текст ошибки 
	 */

	public ServiceException(int errorCode, String message)
	{
		super(message);
		
		this.code = errorCode;
	}

	/**
	 * Создать исключение.
	 * @param errorCode Код ошибки
	 * @param message Текст ошибки
	 * @param cause Причина исключения 
	 */
	public ServiceException(int errorCode, String message, Throwable cause)
	{
		super(message);
		this.code = errorCode;
		this.cause = cause;
	}


	/**
	 * Возвращает текст сообщения об ошибке. Если сообщение породило исключение другого типа, 
	 * то возвращает это сообщение совместно с сообщением причины (cause). 
	 */
	public String getMessage()
	{
		if (cause != null)
			return super.getMessage() + "<p>" + cause.getMessage();
		return super.getMessage();
	}

	
	/**
	 * Вывод стека исключения
	 */
	
	public void printStackTrace()
	{
		if (cause != null)
		{
			// Prints this exception's class and message on a single line, followed by the cause's
			// trace only; this exception's own stack frames are omitted.
			System.err.print(this.getClass().getName()+": "+super.getMessage()+ " <- ");
			cause.printStackTrace();
		}
		else super.printStackTrace();
	}

	/**
	 * Вывод стека исключения в поток.
	 */	

	public void printStackTrace(PrintStream out)
	{
		if (cause != null)
		{
			out.print(this.getClass().getName()+": "+super.getMessage()+ " <- ");
			cause.printStackTrace(out);
		}
		else super.printStackTrace(out);
	}
	
	
	/**
	 * Вывод стека исключения в <code>PrintWriter</code>.
	 */

	public void printStackTrace(PrintWriter w)
	{
		if (cause != null)
		{
			w.print(this.getClass().getName()+": "+super.getMessage()+ " <- ");
			cause.printStackTrace(w);
		}
		else super.printStackTrace(w);
	}

}
