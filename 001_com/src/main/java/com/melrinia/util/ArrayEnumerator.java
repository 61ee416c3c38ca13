package com.melrinia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Публичный инкапсулированный интерфейс для перечисления массивов и классов Vector.
 */
public class ArrayEnumerator implements Enumeration
{
	// Массив или Vector
	Object source;

	// Текущая позиция
	int idx;

	// Задействован ли Vector
	boolean isVector;

	// Размер объекта - массив или вектор
	int length;
	
	/**
	 * Конструктор.
	 * Конструирует поток по массиву источнику.
	 * @param source массив.
	 */
	public ArrayEnumerator( Object[] source)
	{
		this.source = source;
		this.idx = 0;
		this.isVector = false;
		// The size is fixed when the object is built; later changes to the Vector's size are not
		// seen.
		this.length = source.length;
	}

	/**
	 * Конструктор.
	 * Конструирует поток по вектору источнику.
	 * @param source вектор.
	 */
	public ArrayEnumerator( Vector source)
	{
		this.source = source;
		this.idx = 0;
		this.isVector = true;
		this.length = source.size();
	}

	/**
	 * Есть ли ещё элементы.
	 */
	public boolean hasMoreElements()
	{ 
		if (this.idx<this.length)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Возврат на начальную позицию.
	 */
	public void restart() 
	{
		this.idx = 0;
	}
	
	/**
	 * Перемещение указателя в позицию [idx-1].
	 */
	public void step_left() 
	{
		// No lower bound check; stepping left at 0 makes idx negative, and the next nextElement
		// then fails on index -1.
		this.idx--;
	}
	
	/**
	 * Получить размер исходного массива или вектора.
	 * @return int - размер.
	 */
	public int size()
	{
		return this.length;
	}
	
	/**
	 * Получить значения в позиции с индексом index.
	 * @return java.lang.Object значение по индексу.
	 * @param index целочисленный индекс.
	 */
	public Object access( int index)
	{
		// Reads any index directly, independent of the current position.
		return this.isVector ? ((Vector)this.source).elementAt( index) : ((Object[])this.source)[ index];
	}

	/**
	 * Получить значения в позиции с индексом index.
	 * Синоним для access().
	 * @see access
	 * @param index целочисленный индекс.
	 * @return java.lang.Object значение по индексу.
	 */
	public Object elementAt( int index)
	{ 
		return this.access( index); 
	}
	
	/**
	 * Получить следующий элемент (при возможности).
	 * @return java.lang.Object значение текущего элемента.
	 */
	public Object nextElement()
	{
		// Advances idx only on success; past the end it throws NoSuchElementException as
		// Enumeration requires.
		if (this.idx<this.length)
		{
			return this.access( this.idx++);
		}
		else
		{
			throw new NoSuchElementException();
		}
	}

	/**
	 * Удаление текущего элемента (не реализовано).
	 * @return boolean удалось или нет.
	 * @param elem удаляемый элемент.
	 */
	public boolean remove( Object elem)
	{
		throw new UnsupportedOperationException( "ArrayEnumerator: method \"remove\" is unsupported");
	}
    
}
