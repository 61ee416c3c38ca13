package com.melrinia.launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

/** Загрузчик классов, который может читать jar файлы
 */
public class J2ClassLoader extends URLClassLoader
{
	private JarLib lib; // библиотека с данными

	public J2ClassLoader(JarLib lib)
	{
		// Empty URL array: the base loader only delegates to the parent, so classes not found in
		// the jar library fall through to parent lookup and then fail.
		super(new URL[0]); // создаём загрузчик родительскому классу без файлов
		this.lib = lib;

		// устанавливаем загрузчик в качестве контекстного
		Thread.currentThread().setContextClassLoader(this);
	}

	/** Перегруженная функция загрузки классов. Добавлено чтение классов из JAR файлов.
	 */
	@Override
	protected Class findClass(String name) throws ClassNotFoundException
	{
		// Загружаем класс из JAR архивов
		byte[] buf = lib.getFileBytes(name.replace('.', '/') + ".class");
		if (buf != null)
		{
			// Classes defined here get no code source or protection domain from the jar they came
			// from.
			return defineClass(name, buf, 0, buf.length);
		}

		// если не нашли, то передаём поиск стандартной реализации
		return super.findClass(name);
	}

	/** Перегруженная функция. Читает ресурсы из JAR файлов, а если там нет, то ищет в стандартной директории.
	 */
	@Override
	public InputStream getResourceAsStream(String name)
	{
		// Jar entries win over anything the parent can see under the same name; the stream holds a
		// full in-memory copy.
		byte[] buf = lib.getFileBytes(name);
		      if (buf != null)
	        return new ByteArrayInputStream(buf);
	      return super.getResourceAsStream(name);
	}

	/** Читает ресурсы из локальных файлов и jar файлов
	 */
	@Override
	public Enumeration getResources(String name) throws IOException
	{
		Collection urls = lib.getResources(name);
		// Results are not merged: if any jar holds the name, parent resources with that name are
		// hidden.
		if (!urls.isEmpty())
			return Collections.enumeration(urls);
		else
			return super.getResources(name);
	}

	/** Читает ресурсы из локальных файлов и jar файлов
	 */
	@Override
	public URL getResource(String name)
	{
		try
		{
			Collection urls = lib.getResources(name);
			if (!urls.isEmpty())
    			return (URL) urls.iterator().next();
		}
		catch (IOException e)
		{
			// Resource lookup cannot throw a checked exception, so a jar that cannot be opened
			// surfaces as an unchecked error; the cause is dropped.
			throw new IllegalArgumentException("Error loading resource: "+name);
		}

		return super.getResource(name);
	}
}
