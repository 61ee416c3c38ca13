/*
 * Serves one stored attachment, loaded by its numeric ID from the client database. handle checks
 * DOC_TYPE and ID, then picks the output by which parameter is present. DOCUMENT gives the
 * attachment parsed into a key-value document. FILE writes the raw bytes to the given path, after
 * checking its extension against system-property white and black lists. With neither, it returns
 * the bytes, either as stored or re-encoded. Database failures are logged, and they and I/O
 * failures are rethrown as ServiceException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.ui.StringUtils;
import com.melrinia.sinker.core.Attachment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Загрузчик вложений документов.
 */
public class AttachmentLoader implements RequestHandler
{
	/**
	 * Only reads, so it is served during a synchronisation too (as AttachLoader).
	 */
	public boolean usesClientDb()
	{
		return true;
	}

	/**
	 * Возвращает запрошенное вложение.
	 */
	public Response handle(ServiceRequest request) throws ServiceException
	{
		Properties properties = request.parameters;
		Object result;

		// DOC_TYPE is only checked for presence; its value plays no further part in choosing or
		// loading the attachment.
		if (StringUtils.isEmpty(properties.getProperty("DOC_TYPE")))
			throw new ServiceException(4,
								Messages.getMessage("AttachDocTypeNotFound"));

		String id_str = properties.getProperty("ID");
		long id;
		try
		{
			// Long.parseLong also throws NumberFormatException for null, so a missing ID is
			// reported as AttachBadID, not as a separate error.
			id = Long.parseLong(id_str);
		}
		catch (NumberFormatException e)
		{
			throw new ServiceException(4,
						Messages.getMessage("AttachBadID", id_str));
		}

		DatabaseSession dataSession = SinkerServer.getClientDb();

		// Only the presence of DOCUMENT or FILE matters, and DOCUMENT wins when both are given.
		if ((properties.getProperty("DOCUMENT")) != null)
			result = loadAttachmentDocument(id, dataSession);
		else if (properties.getProperty("FILE") != null)
		{
			String fileName = properties.getProperty("FILE");
			
			// The extension check runs before the File is created, so a rejected name never causes
			// anything to be written.
			checkExtensionAllowed(fileName);
			
			File file = new File(fileName);
			saveAttachmentToFile(id, file, dataSession);
			// The response carries the File itself, not the bytes written into it.
			result = file;
		}
		else
			result = loadAttachmentBytes(id, dataSession);

		return new Response(request.queryName, result, "object");
	}

	/**
	 * Возвращает документ вложения.
	 *
	 * @param id вложения
	 */
	public static KeyValueContent loadAttachmentDocument(long id, DatabaseSession ses)
		throws ServiceException
	{
		try
		{
			Attachment attach = (Attachment) ses.load(id);
			ByteArrayInputStream is = new ByteArrayInputStream(attach.getBytes());
			KeyValueContent att = new KeyValueContent(attach.getType());
			att.load(is, null);
			return att;
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("AttachLoader: " + 
					Messages.getMessage("CanNotGetAttach"), e);
			throw new ServiceException(
					4, 
						Messages.getMessage("CanNotGetAttach"), e);
		}
		catch (IOException e)
		{
			throw new ServiceException(4, e.getMessage(), e);
		}
	}

	/**
	 * Возвращает содержимое вложения в виде массива байтов.
	 *
	 * @param id вложения
	 */
	private byte[] loadAttachmentBytes(long id, DatabaseSession ses)
		throws ServiceException
	{
		try
		{
			Attachment attach = (Attachment) ses.load(id);
			// Attachments of type "doc/attach" are returned exactly as stored; any other type is
			// parsed with the template for its type and re-encoded by it.
			if ("doc/attach".equals(attach.type))
				return attach.getBytes();
			DocumentContent data = RecordConverter.getTemplate(attach.type);
			data.parseFrom(new ByteArrayInputStream(attach.getBytes()));
			return data.getEncoded();
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("AttachLoader: " + 
					Messages.getMessage("CanNotGetAttach"), e);
			throw new ServiceException(
					4, 
						Messages.getMessage("CanNotGetAttach"), e);
		}
		catch (IOException e)
		{
			throw new ServiceException(4, e.getMessage(), e);
		}
	}

	private void saveAttachmentToFile(long id, File file, DatabaseSession ses)
		throws ServiceException
	{
		// The output file is opened, and so created or truncated, before the attachment is loaded;
		// try-with-resources closes it on every path.
		try(OutputStream fos = new FileOutputStream(file))
		{
			fos.write(((Attachment) ses.load(id)).getBytes());
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("AttachLoader: " + 
					Messages.getMessage("CanNotGetAttach"), e);
			throw new ServiceException(
					4, 
						Messages.getMessage("CanNotGetAttach"), e);
		}
		catch (IOException e)
		{
			SinkerServer.logError("AttachLoader: " + 
					Messages.getMessage("CanNotSaveAttach"), e);
			throw new ServiceException(
					4, 
						Messages.getMessage("CanNotSaveAttach"), e);
		}
	}

	private static final String whiteListKey = "documents.attachments.extensions.white_list";
	private static final String blackListKey = "documents.attachments.extensions.black_list";

	private void checkExtensionAllowed(String filePath) throws ServiceException
	{
		// Matching uses the trimmed, lower-cased path, so "A.PDF" matches the entry "pdf";
		// fileName keeps the original case and is used only in messages.
		final String path = filePath.trim().toLowerCase();
		final String fileName  = new File(filePath).getName();
		
		final String sysPropWhiteList = DocumentHistoryUtils.getSystemProperty(whiteListKey);

		// When a white list is set it alone decides and the black list is not read. Entries are
		// split on commas with surrounding spaces, so "PDF, do?" gives "pdf" and "do?".
		if (sysPropWhiteList != null)
		{
			/* Есть белый-список! */

			for (String entry : sysPropWhiteList.trim().toLowerCase().split("\\s*,\\s*"))
				if (matchesExtensionPattern(path, entry))
					return;

			throw new ServiceException(4,
					Messages.getMessage("AttachExtensionNotInWhiteList",
							fileName, sysPropWhiteList));
		}
		else
		{
			/* Нет белого списка... */
			if (!filePath.contains("."))
				return;

			// The black list is consulted only with no white list and only for names containing a
			// dot; other names pass.
			final String sysPropBlackList = DocumentHistoryUtils.getSystemProperty(blackListKey);

			if (sysPropBlackList != null)
			{
				/* Зато есть черный список! */

				for (String entry : sysPropBlackList.trim().toLowerCase().split("\\s*,\\s*"))
				{
					// Black-list entries are plain suffixes without wildcards, so "exe" rejects
					// "setup.EXE" because the path was lower-cased.
					if (path.endsWith("." + entry))
                        throw new ServiceException(4,
                                Messages.getMessage("AttachExtensionInBlackList",
                                		fileName));
				}
			}
		}
	}

	/**
	 * Возвращает true, если расширение файла
	 * удовлетворяет шаблону.
	 * На данный момент весьма примитивно: например,
	 * шаблон "ex??" будет корректно принимать расширения,
	 * соответствующие ".ex??", но не более того.
	 */
	private boolean matchesExtensionPattern(String path, String pattern)
	{
		// Without '?' this is a suffix test on "." plus the pattern, so "gz" matches "a.tar.gz"
		// and so does "tar.gz".
		if (! pattern.contains("?"))
            return path.endsWith("." + pattern);

		// With '?', only the text after the last dot is compared; it must have the same length,
		// and each '?' matches any single character, so "do?" matches "doc" but not "docx".
		int index = path.lastIndexOf(".");

		if (index == -1)
			return false;

		String pathExt = path.substring(index + 1);

		if (pathExt.length() != pattern.length())
			return false;

		for (int x = 0; x < pathExt.length(); x++)
		{
			char p = pattern.charAt(x);
			char g = pathExt.charAt(x);

			if (p != '?' && p != g)
				return false;
		}

		return true;
	}

}
