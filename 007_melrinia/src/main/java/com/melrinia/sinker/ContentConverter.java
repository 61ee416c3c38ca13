/*
 * Converts a response payload into the object its content-type name calls for. convert is the only
 * entry point: it maps the name to its index in CONTENT_TYPES and dispatches on that index to a
 * private helper. Helpers that can fail print the stack trace and rethrow as IOException, so
 * callers see one checked exception type. An unknown name is logged and rejected with
 * IllegalArgumentException instead.
 */
package com.melrinia.sinker;

import com.melrinia.ui.AppContext2;
import com.melrinia.ui.ArrayEnumerator;
import com.melrinia.applet.BufferedTable;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ProviderLoader;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ResponseSink;
import com.melrinia.ui.TermPair;
import com.melrinia.ui.ThesaurusManager;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Конвертирует поток в запрошенный формат
 * Поддерживаемые типы -
 * xml            - обернуть текст входных данных в XML-элемент
 * raw-properties - обернуть данные в ByteArrayInputStream
 * thesaurus      - зарегистрировать тезаурус (заменив ранее зарегистрированный) и вернуть его
 * entity         - распаковать данные из GZIP (GZIPInputStream) и загрузить архив
 * object         - просто вернуть входные данные
 * list           - построить поток операций с транспортом для фильтра
 * raw-doc        - просто вернуть входные данные
 * xls            - вернуть входные данные, если это массив байтов
 */
public class ContentConverter
	{
	/**
	 * Each TYPE_ value is the index of its name in CONTENT_TYPES, so the array order must match
	 * these numbers; for example "list" sits at index 5, which is TYPE_LIST.
	 */
	private static final int TYPE_XML = 0;

	public static final int TYPE_RAW_PROPERTIES = 1;

	public static final int TYPE_THESAURUS = 2;

	private static final int TYPE_ENTITY = 3;

	private static final int TYPE_OBJECT = 4;

	public static final int TYPE_LIST = 5;

	private static final int TYPE_RAW_DOC = 6;

	public static final int TYPE_XLS = 7;

	public static final String[] CONTENT_TYPES = {"xml", "raw-properties",
			"thesaurus", "entity", "object", "list", "raw-doc", "xls"
		};

	public static final Object convert(String contentType, Object input) throws IOException
		{
		// The loop has no break, so with duplicate names the last index wins; a null contentType
		// throws NullPointerException on equals.
		int ctId = -1;
		for (int i = 0; i < CONTENT_TYPES.length; i++)
			if (contentType.equals(CONTENT_TYPES[i]))
				ctId = i;
		if (ctId == -1)
			{
			SinkerServer.logMessage("Content-Type " + contentType + " not supported !");
			throw new IllegalArgumentException("Content-Type " + contentType + " not supported !");
			}
		switch (ctId)
			{
			case TYPE_XLS:
				return asBytes(input);
			case TYPE_XML:
				return wrapRawString(input);
			case TYPE_RAW_PROPERTIES:
				// Any input that is not a byte[] reaches the stream constructor as null, which it
				// rejects with NullPointerException.
				return new ByteArrayInputStream((byte[]) asBytes(input));
			case TYPE_THESAURUS:
				return saveThesaurus(input);
			case TYPE_ENTITY:
				return gunzip(input);
			case TYPE_OBJECT:
				return input;
			case TYPE_RAW_DOC:
				return input;
			case TYPE_LIST:
				return createFilteredInput(input);
			// After the check above ctId is always between 0 and 7, so this branch is reached only
			// if CONTENT_TYPES grows without a matching case.
			default:
				return null;
			}
		}

	private static Object asBytes(Object input)
		{
		if (input instanceof byte[])
			return input;
		return null;
		}

	private static Object saveThesaurus(Object thesaurus) throws IOException
		{
		try
			{
			// Input that is not a RecordSet fails the cast with ClassCastException, which the
			// catch turns into IOException. An existing thesaurus with the same name is
			// unregistered first, so register always adds the new one in its place.
			RecordSet th = (RecordSet) thesaurus;
			if (ThesaurusManager.getInstance().find(th.getName()) != null)
				ThesaurusManager.getInstance().unregister(th);
			ThesaurusManager.getInstance().register(th);
			return thesaurus;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			// An IOException passes through unchanged; any other exception keeps only its message.
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e.getMessage());
			}
		}

	private static Object wrapRawString(Object data)
		{
		XmlElement content = new XmlElement();
		// The bytes are decoded with the platform default charset. A non-byte[] input throws
		// ClassCastException, which is not caught here.
		content.setText(new String((byte[]) data));
		return content;
		}

	private static Object gunzip(Object data) throws IOException
		{

		try
			{
			return ProviderLoader.loadArchive("",
				new GZIPInputStream(new ByteArrayInputStream((byte[]) data)));
			}
		catch (Exception e)
			{
			e.printStackTrace();
			throw new IOException(e.getMessage());
			}
		}

	private static Object createFilteredInput(Object data) throws IOException
		{
		try
			{
			BudgetOperationBundle bundle = (BudgetOperationBundle) data;
			KeyValueContent params = bundle.parameters;
			// The "Filter" parameter takes precedence; "CT" is used only when "Filter" is absent.
			String filterName = params.getString("Filter") != null ? params.getString("Filter") : params.getString("CT");
		    ResponseSink transport = TransportEngine.getInstance().getRegisteredTransport(filterName);
		    // When no transport is registered under that name, the application event handler is
		    // used if it is a ResponseSink. Otherwise transport stays null and is passed on as
		    // null.
		    if (transport == null)
	        	{
	        	BufferedTable loader = AppContext2.getInstance().getEventHandler();
	        	if (loader instanceof ResponseSink) 
	        		transport = (ResponseSink) loader;
	        	}
			// The result pairs the request parameters with a PushBufferThread that enumerates the
			// bundle's operations into the chosen transport.
			return new TermPair(params, new PushBufferThread(new ArrayEnumerator(bundle.operations), transport));
			}
		catch (Exception e)
			{
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e.getMessage());
			}

		}

	}
