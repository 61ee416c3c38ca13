/*
 * Connects the import core to stored documents through a DAO. It builds blank document templates,
 * loads documents that match a filter, resolves document links and transliterates text. Loading
 * turns the core filter into a query string, runs it with the requested statuses and converts each
 * stored document into an ImportDocument. Failures from the DAO and from query translation surface
 * as ImportCoreException.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.query.FilterQueryBuilder;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.pc_banking.engine.DocumentCreator;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.utils.OfflineImportUtils;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.text.Transliterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Реализация источника данных списка документов из сущности ибанк
 *
 */
public class DocumentSource implements IDocumentSource {

	private final IJeevesDao clientDao;

	/**
	 * Конструктор
	 */
	public DocumentSource(IJeevesDao clientDao) {
		this.clientDao = clientDao;
	}

	/**
	 * @see IDocumentSource#createTemplate(String)
	 */
	@Override
	public ImportDocument createTemplate(String type) {
		try {
			ImportDocument template = new ImportDocument();
			// The template map comes from DocumentCreator for the given type and is copied into a
			// fresh ImportDocument.
			template.putAll(DocumentCreator.createTemplate(type, clientDao, null));
			return template;
		} catch (Exception e) {
			throw new ImportCoreException("Ошибка при создании шаблона документа", e);
		}
	}

	@Override
	public List<ImportDocument> loadDocuments(DocumentFilter filter) {

		String docType = filter.getType();
		// Field names in the filter are resolved against the metadata of the requested document
		// type.
		FilterQueryBuilder builder = new FilterQueryBuilder(new FieldMetaSource(docType));
		// Both bounds are inclusive: DATE_DOC must be on or after the begin date and on or before
		// the end date.
		builder.gte("DATE_DOC", ImportUtils.formatDate(filter.getBeginDate()));
		builder.lte("DATE_DOC", ImportUtils.formatDate(filter.getEndDate()));
		builder.andList(filter.getAdditionalFilters());
		try {
			// The appended {0} placeholder is paired with the statuses array passed to the DAO
			// below.
			String query = new QueryTranslator(docType, builder.build()).getJeevesQueryString() + " && status IN {0}";
			// The filter statuses are copied element by element into an Integer array for the DAO
			// call.
			Integer[] statuses = new Integer[filter.getStatuses().length];
			for (int i = 0; i < filter.getStatuses().length; i++) {
				statuses[i] = filter.getStatuses()[i];
			}
			List<ImportDocument> result = new ArrayList<>();
			List<PersistentDocument> persDocList = clientDao.listPersistentDocumentByQuery(query, statuses);
			for (PersistentDocument pDoc : persDocList) {
				// Only the filter's selected fields are kept from the converted typed content.
				ImportDocument content = OfflineImportUtils.makeContentFromTypedContent(
						ContentConverter.toTypedContent(pDoc.getType(), pDoc.getContent()), filter.getSelectFields());
				// ID and EXT_ID are set after conversion, so they replace any content fields with
				// the same names.
				content.put("ID", String.valueOf(pDoc.oid));
				content.put("EXT_ID", String.valueOf(pDoc.externalId));
				result.add(content);
			}
			return result;

		} catch (Exception e) {
			throw new ImportCoreException("Ошибка при загрузке списка документов", e);
		}

	}

	/**
	 * @see IDocumentSource#getDocLinkId(String, long, String)
	 */
	@Override
	public String getDocLinkId(String docType, long docId, String linkType) {
		try {
			DocLinks link = clientDao.loadDocLink(docType, docId, linkType);
			// A missing link yields null rather than an exception.
			if (link == null)
				return null;

			return String.valueOf(link.targetId);
		} catch (CountersException e) {
			throw new ImportCoreException("Ошибка при получении связи документа", e);
		}
	}

	/**
	 * @see IDocumentSource#transliterateByIcao9303(String)
	 */
	@Override
	public String transliterateByIcao9303(String value) {
		return Transliterator.transliterateByIcao9303(value);
	}

}
