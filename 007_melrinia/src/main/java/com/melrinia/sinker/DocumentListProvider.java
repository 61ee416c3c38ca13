/*
 * Checks a batch of documents for linked-document criteria and reports the results as XML. The
 * request context holds alternating header and document entries. For each pair, the header gives
 * the content type and an optional id. The document is turned into a record and checked by a
 * LinkedDocumentResolver on the client session. Each returned Criterion's XML goes into a DOC
 * element, and the DOC elements are collected under DOCS.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.util.DatabaseSession;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.LinkedDocumentResolver;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Для каждой пары "заголовок, документ" собирает результаты проверки в элемент DOCS
 */
public class DocumentListProvider implements RequestHandler
	{
	public Response handle(ServiceRequest request) throws ServiceException
		{
		Properties parameters = request.parameters;
		DatabaseSession session = (DatabaseSession) parameters.get("$client_db");
		XmlElement res = new XmlElement("DOCS");

		List v;

		// A context that is not a Vector is put into a one-element list before the loop.
		if (request.context instanceof Vector)
			{
			v = (Vector) request.context;
			}
		else
			{
			v = new ArrayList();
			v.add(request.context);
			}

		// элементы идут парами: заголовок, затем сам документ
		for (int i = 0; i < v.size(); i += 2)
			{
			EncodedText header = (EncodedText) v.get(i);
			EncodedText doc = (EncodedText) v.get(i + 1);

			String contentType = readContentType(header);
			Long id = readDocumentId(header);

			DocumentContent template = RecordConverter.buildRecord(contentType, doc);

			XmlElement c = new XmlElement("DOC");
			// SEQ_NUM is the header's list index, so successive pairs get 0, 2, 4 rather than 0,
			// 1, 2.
			c.setAttribute("SEQ_NUM", Integer.toString(i));

			// A fresh resolver is made for each document, all over the same client session.
			LinkedDocumentResolver resolver = new LinkedDocumentResolver(session);
			List unique = resolver.checkAll(template);
			for (int j = 0; j < unique.size(); j++)
				{
					Criterion p = (Criterion) unique.get(j);
					// The document id is set on each criterion only when the header carries an ID.
					if (id != null)
						p.setDocId(id);
				c.addChild(p.toXML());
				}
			res.addChild(c);
			}

		return new Response(request.queryName, res, "object");
		}

	public boolean usesClientDb()
		{
		return true;
		}

	private String readContentType(EncodedText header) throws ServiceException
		{
		String contentType = header.getString("CT");
		if (contentType == null)
			throw new ServiceException(4,
				Messages.getMessage("ParamNotFound", "Content-Type"));

		if (SinkerServer.getEntityResource(contentType) == null)
			throw new ServiceException(4,
				Messages.getMessage("UnknownDocumentType", contentType));
		return contentType;
		}

	private Long readDocumentId(EncodedText header)
		{
		String docIdText = header.getString("ID");
		// Non-numeric ID text throws NumberFormatException, which is unchecked and leaves handle
		// without a response.
		return docIdText == null ? null : new Long(docIdText);
		}
	}
