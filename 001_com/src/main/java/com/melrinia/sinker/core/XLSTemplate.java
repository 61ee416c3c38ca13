package com.melrinia.sinker.core;

/**
 * Модель таблицы, содержащей шаблоны XLS документов
 */
public class XLSTemplate extends JeevesOrm
{
	/**
	 *  Наименование шаблона
	 */
	public String name;
	
	/**
	 *  Версия шаблона
	 */
	public String version;
	
	/**
	 *  Наименование приложения, которому принадлежит шаблон
	 */
	public String appName;

	/**
	 * Файловое содержимое шаблона
	 */
	public byte[] content;
	
	/**
	 * The content is printed as an array reference rather than its bytes.
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("[");
		buff.append("name=").append(name).append("; ");
		buff.append("version=").append(version).append("; ");
		buff.append("appName=").append(appName).append("; ");
		buff.append("content=").append(content);
		buff.append("]");
		
		return buff.toString();
	}
}
