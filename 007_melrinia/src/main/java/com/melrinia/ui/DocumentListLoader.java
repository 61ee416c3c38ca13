/*
 * Builds a list of document rows for one document type. The mandatory FIELDS and MAP parameters
 * map row keys to content indexes. Without LISTENER_ID or NOTIFIER_ID, documents are selected by
 * type, statuses, a combined date and query condition, or an explicit DOC_ID list, and
 * DocumentRowBuilder turns them into rows. With one of those IDs, DocLinks records are followed
 * from that document and rows are built from the linked documents' content; if nothing is found,
 * the ID is retried as an external ID mapped through IdMapClass. For the budget_payment_list
 * filter, each row is then extended with the fields of documents linked to it.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DateRangeFilter;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.DocumentListFilter;
import com.melrinia.sinker.DocumentRowBuilder;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DocumentListLoader implements RequestHandler {

	public boolean usesClientDb() {
		return true;
	}

	public Response handle(ServiceRequest request) throws ServiceException {
		Properties prm = request.parameters;
		DatabaseSession session = (DatabaseSession) prm.get("$client_db");
		String docType = prm.getProperty("DT");
		if (docType == null) {
			throw new ServiceException(4,
					Messages.getMessage("ParamNotFound", "DT")); 
		}

		String sFields = prm.getProperty("FIELDS");
		if (sFields == null) {
			throw new ServiceException(4,
					Messages.getMessage("ParamNotFound", "FIELDS")); 
		}
		String sMap = prm.getProperty("MAP");
		if (sMap == null) {
			throw new ServiceException(4,
					Messages.getMessage("ParamNotFound", "MAP")); 
		}

		String sStatus = prm.getProperty("STATUS");
		Integer statusArr[] = null;
		if (sStatus != null) {
			// STATUS is a semicolon list of integers, so "1;3" gives [1, 3]; a non-numeric token
			// throws NumberFormatException.
			StringTokenizer stz = new StringTokenizer(sStatus, ";");
			statusArr = new Integer[stz.countTokens()];
			for (int i = 0; i < statusArr.length; i++)
				statusArr[i] = new Integer(stz.nextToken());
		}
		String bDate = prm.getProperty("BDate");
		String eDate = prm.getProperty("EDate");
		String query = prm.getProperty("QUERY");
		String condition = null;
		// The bounds compare field [0] as quoted strings: BDate X and EDate Y give "[0]>='X' &&
		// [0]<='Y'", and an empty string counts as absent.
		if (bDate != null && bDate.length() != 0) {
			condition = "[0]>='" + bDate + "'";
		}
		if (eDate != null && eDate.length() != 0) {
			if (condition != null) {
				condition += " && [0]<='" + eDate + "'";
			} else {
				condition = "[0]<='" + eDate + "'";
			}
		}
		String showEmptyDate = prm.getProperty("EmptyDate");
		// EmptyDate "true" also admits documents whose [0] is null, but only when at least one
		// bound exists.
		if (condition != null && showEmptyDate != null && "true".equals(showEmptyDate))
			condition = "(" + condition + "||[0]==null)";
		// QUERY is added in parentheses after the date range, or is used as it stands when there
		// is no range.
		if (query != null && query.length() != 0)
			if (condition != null) {
				condition += " && (" + query + ")";
			} else {
				condition = query;
			}
		try {
			// The combined condition, possibly null, is replaced by what DateRangeFilter builds
			// for this document type. Its failure becomes ServiceException code 4 with the same
			// message.
			condition = new DateRangeFilter(docType, condition).buildString();
		} catch (ChainedException e) {
			throw new ServiceException(4, e.getMessage(), e);
		}
		
		String filterId = prm.getProperty("FilterId");
		Hashtable fieldMap = buildFieldMap(sFields, sMap);

		// The entity lookup serves to reject an unknown document type before any query runs.
		XmlElement entity = SinkerServer.getEntityResource(docType);
		if (entity == null) {
			throw new ServiceException(4,
					Messages.getMessage("UnknownDocumentType", docType)); 
		}

		String sIds = prm.getProperty("DOC_ID");
		Long docIds[] = null;

		// DOC_ID is a semicolon list of longs. When present, loadDocuments loads these documents
		// directly.
		if (sIds != null && sIds.length() != 0) {
			StringTokenizer stz = new StringTokenizer(sIds, ";");
			docIds = new Long[stz.countTokens()];
			int c = 0;
			while (stz.hasMoreTokens()) {
				String idText = stz.nextToken();
				docIds[c] = new Long(idText);
				c++;
			}
		}

		BudgetOperationBundle result = new BudgetOperationBundle();

		String sLinkedId = prm.getProperty("LISTENER_ID", null);
		String sNotifId = prm.getProperty("NOTIFIER_ID", null);
		// Neither link parameter is set, so this is plain listing mode. USE_EXT_ID "true" makes
		// row IDs the documents' external IDs.
		if (sLinkedId == null && sNotifId == null) {

			DocumentListFilter params = new DocumentListFilter();
			params.filterId = filterId;
			params.statuses = statusArr;
			params.query = condition;
			params.docIds = docIds;

			try {
				result.operations = loadDocuments(session, docType, fieldMap,
						params, "true".equals(prm
								.getProperty("USE_EXT_ID", "false")));
			} catch (ChainedException e) {
				SinkerServer.logError("DocumentListLoader: " + Messages.getMessage("CanNotGetDocumentsList"), e); 
				throw new ServiceException(4, Messages.getMessage("CanNotGetDocumentsList"), e); 
			}
		} else {
			Long id = null;
			// LISTENER_ID wins when both are present. LISTENER_TYPE is read only in that case, so
			// the notifier search never filters by type.
			boolean linked = sLinkedId != null;
			String listenerType = null;
			if (linked) {
				id = Long.valueOf(sLinkedId);
				String typ = prm.getProperty("LISTENER_TYPE", null);
				listenerType = (typ == null) ? null : typ;
			} else {
				id = Long.valueOf(sNotifId);
			}
			Vector vec = loadLinkedDocuments(session, fieldMap, linked, id,
					listenerType);
			// No links were found under the given value, so it is treated as an external ID,
			// mapped to an internal key, and searched once more.
			if (vec.size() == 0) {
				Long tId = findInternalId(session, linked ? sLinkedId
						: sNotifId);
				if (tId != null) {
					vec = loadLinkedDocuments(session, fieldMap, linked, tId,
							listenerType);
				}
			}
			result.operations = vec;
		}

		// The response parameters echo Filter and CT with the document type.
		result.parameters = new KeyValueContent(docType);
		String filter = prm.getProperty("Filter");
		result.parameters.putField("Filter", filter);
		result.parameters.putField("CT", docType);
		
		String extDoc = prm.getProperty("ADDITIONAL_DOC_TYPE");
		String extFields = prm.getProperty("ADDITIONAL_FIELDS");
		String extMap = prm.getProperty("ADDITIONAL_MAP");
		if (extDoc != null && "budget_payment_list".equals(filterId)) {
			// The prefix is ADDITIONAL_DOC_TYPE without its first four characters, upper-cased:
			// "doc/budget" gives "BUDGET".
			String prefix = extDoc.substring(4).toUpperCase();
			for (int i = 0; i < result.operations.size(); i++) {
				KeyValueContent op = (KeyValueContent) result.operations
						.get(i);
				String id = op.getString("ID");
				try {
					
					Hashtable extFieldMap = buildFieldMap(extFields, extMap);
					// The row's ID is used as linkedId, so the contents of the target documents
					// are collected.
					Vector ld = loadLinkedContents(session, true, new Long(id));					
					for (int j = 0; j < ld.size(); j++) {
						DocumentContent core = RecordConverter.buildRecord(extDoc, (Object[])ld.get(0));
						for (Enumeration en = extFieldMap.keys(); en
								.hasMoreElements();) {
							String key = (String) en.nextElement();
							String fieldIndex = (String) extFieldMap.get(key);
							// List-formatted fields expand to one key per sub-record and
							// sub-field, such as "BUDGET.ITEMS.0.SUM". Other fields go in as
							// prefix.key.
							if ("list".equalsIgnoreCase(core.getFieldFormaterByIdx(fieldIndex))) {
								int size = core.getFieldRecordCount(key);
								for (int k = 0; k < size; k++) {
									DocumentContent e = core.getFieldRecord(key, k);
									String ids[] = e.getIDS();
									for (int p = 0; p < ids.length; p++) {
										op.putField(prefix + "." + key + "." + k
												+ "." + e.getFieldNameByIdx(ids[p]),
												e.getValueByIdx(ids[p]));
									}
								}
							} else
								op.putField(prefix + "." + key, core
										.getValueByIdx(fieldIndex));
						}
					}
				} catch (Exception e) {
					// A failure for one row is printed and that row keeps the fields already
					// added; later rows are still processed.
					e.printStackTrace();
				}
			}
		}
		return new Response(request.queryName, result, "list");
	}

	/**
	 * Returns the rows that DocumentRowBuilder produced for the filter's filterId, from either a
	 * type query or an explicit ID list.
	 */
	protected Vector loadDocuments(DatabaseSession session, String docType,
			Hashtable fieldMap, DocumentListFilter params, boolean useExtId)
			throws ChainedException {
		
		String filterId = params.filterId;
		Integer[] statusArr = params.statuses;
		Long[] docIds = params.docIds;
		String condition = params.query;
		
		DocumentRowBuilder builder = new DocumentRowBuilder(session, fieldMap,
				filterId);
		if (docIds == null) {
			// With statuses and a condition c, the query becomes "type=={0} && status IN{1} && c",
			// where {1} is bound to the status array.
			String query = "type=={0}";
			if (statusArr != null) {
				query += " && status IN{1}";
			}
			if (condition != null)
				query += " && " + condition;

			ObjectQuery fndq = new ObjectQuery(PersistentDocument.class, query)
					.setParameter(0, docType);
			if (statusArr != null)
				fndq.bindParameter(1, statusArr);
			SortableObjectSet set = session.query(fndq);			
			int size = set.size();
			for (int i = 0; i < size; i++) {
				PersistentDocument rec = (PersistentDocument) set.getObject(i);
				// With useExtId, the external ID is parsed as a Long, and a non-numeric value
				// throws NumberFormatException.
				Long id = useExtId ? new Long(rec.getExternalID()) : set
						.getKey(i);
				
				builder.addDocument(id, rec);
			}
		} else {
			// The listed IDs are loaded one by one; documents of another type are skipped
			// silently, and statuses and condition do not apply here.
			for (Long id : docIds) {
				PersistentDocument doc = (PersistentDocument) session.load(id);				
				if (docType.equals(doc.type)) {					
					builder.addDocument(id, doc);
				}
			}
		}

		return builder.getRows();
	}

	private Vector loadLinkedDocuments(DatabaseSession session, Hashtable fieldMap,
			boolean linked, Long id, String listenerType) throws ServiceException {
		try {
			// When linked is true, the given document is the linkedId side and the rows are the
			// targets; otherwise the rows are the linked side. A type filter applies to the row
			// side.
			String query = linked ? "linkedId=={0} && xstatus!={1}"
					: "targetId=={0} && xstatus!={1}";
			if (listenerType != null) {
				query += linked ? " && targetType=={2}" : " && linkedType=={2}";
			}
			ObjectQuery obq = new ObjectQuery(DocLinks.class, query);
			obq.bindParameter(0, id);
			obq.bindParameter(1, 9002);
			if (listenerType != null)
				obq.bindParameter(2, listenerType);

			SortableObjectSet oset = session.query(obq);
			Vector operations = new Vector(oset.size());
			for (int i = 0; i < oset.size(); i++) {
				DocLinks link = (DocLinks) oset.getObject(i);
				String type = null;
				Long eid = null;
				if (linked) {
					type = link.targetType;
					eid = link.targetId;
				} else {
					type = link.linkedType;
					eid = link.linkedId;
				}
				Object vals[] = ((PersistentDocument) session
						.load(eid)).getContent();
				EncodedText row = new EncodedText(type);

				for (Enumeration en = fieldMap.keys(); en.hasMoreElements();) {
					String key = (String) en.nextElement();
					String fieldIndex = (String) fieldMap.get(key);
					// Each map value is read as an index into the content array, so the entry
					// SUM→"3" puts formatted vals[3] under SUM.
					row.setField(key, RecordConverter
							.formatValue(vals[Integer.parseInt(fieldIndex)]));
				}
				// CT and ID are set after the mapped fields, so they replace any mapped field with
				// the same name.
				row.setField("CT", type);
				row.setField("ID", Long.toString(eid.longValue()));
				operations.addElement(row);
			}
			return operations;
		} catch (ChainedException e) {
			SinkerServer.logError("DocumentListLoader: " + Messages.getMessage("CanNotGetDocumentsList"), e); 
			throw new ServiceException(4, Messages.getMessage("CanNotGetDocumentsList"), e); 
		}
	}

	private Vector loadLinkedContents(DatabaseSession session, boolean linked,
			Long id) throws ServiceException {
		try {
			String query = linked ? "linkedId=={0} && xstatus!={1}"
					: "targetId=={0} && xstatus!={1}";
			ObjectQuery obq = new ObjectQuery(DocLinks.class, query);
			obq.bindParameter(0, id);
			// Links carrying the DELETED_LOCAL code are left out, and the content arrays are
			// returned in query order.
			obq.bindParameter(1, DocumentStatus.DELETED_LOCAL.getCode());

			SortableObjectSet oset = session.query(obq);
			Vector contentList = new Vector();

			for (int i = 0; i < oset.size(); i++) {
				DocLinks link = (DocLinks) oset.getObject(i);
				Long eid = new Long(linked ? link.targetId : link.linkedId);
				Object[] content = ((PersistentDocument) session
						.load(eid)).getContent();
				contentList.add(content);
			}
			return contentList;
		} catch (ChainedException e) {
			SinkerServer.logError("DocumentListLoader: " + Messages.getMessage("CanNotGetDocumentsList"), e); 
			throw new ServiceException(4, Messages.getMessage("CanNotGetDocumentsList"), e); 
		}
	}

	/**
	 * A MAP entry without "=" takes the next FIELDS token as its value. An entry of the form
	 * "KEY=value" keeps its value and skips one FIELDS token per "{". With FIELDS "2;5;7" and MAP
	 * "A;B={0}{1}", A maps to "2" and B to "{0}{1}", consuming 5 and 7. Too few FIELDS tokens
	 * throw NoSuchElementException, and a repeated key keeps its last value.
	 */
	private Hashtable buildFieldMap(String sFields, String sMap) {
		StringTokenizer fieldTokens = new StringTokenizer(sFields, ";");
		StringTokenizer mapTokens = new StringTokenizer(sMap, ";");

		Hashtable fieldMap = new Hashtable();
		while (mapTokens.hasMoreTokens()) {
			String entry = mapTokens.nextToken();
			String key;
			String value;
			int pos = entry.indexOf("=");
			if (pos > -1) {
				key = entry.substring(0, pos);
				value = entry.substring(pos + 1);
				// each placeholder in an explicit mapping consumes one field token
				for (int i = 0; i < value.length(); i++)
					if (value.charAt(i) == '{')
						fieldTokens.nextToken();
			} else {
				key = entry;
				value = fieldTokens.nextToken();
			}
			fieldMap.put(key, value);
		}
		return fieldMap;
	}
	
	private Long findInternalId(DatabaseSession session, String extId)
			throws ServiceException {
		try {
			ObjectQuery obq = new ObjectQuery(IdMapClass.class,
					"ExternalId=={0}");
			obq.bindParameter(0, extId);
			SortableObjectSet oset = session.query(obq);
			// Returns the first mapping's InternalId, or null when no mapping matches.
			return (oset.size() == 0) ? null
					: ((IdMapClass) oset.getObject(0)).InternalId;
		} catch (ChainedException e) {
			SinkerServer.logError("DocumentListLoader: " + Messages.getMessage("NoDoc", extId), e); 
			throw new ServiceException(4, Messages.getMessage("NoDoc", extId), e); 
		}
	}
}
