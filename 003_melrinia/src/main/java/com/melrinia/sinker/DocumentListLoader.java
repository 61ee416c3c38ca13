/*
 * Builds document lists for a client request. `load` reads the request parameters and checks that
 * DT, FIELDS and MAP are present. It combines date bounds and a free query into an expression and
 * pairs field names with output names. `buildResponse` then picks one of three paths: documents of
 * the type (filtered by status, query, explicit IDs and link mode), documents linked to a
 * listener, or documents linked to a notifier. Every kept row is checked against the login's
 * unallowed accounts. The rows go back with a header that carries the filter name and content
 * type.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.document.UnicodeContent;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocumentType;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.ExpressionBuilder;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementation of <code>DataLoader</code> interface providing functionality
 * to load list of documents.
 */
public class DocumentListLoader implements DataLoader {

	/**
	 * Constructs new Document List Loader object.
	 */
	public DocumentListLoader() {
	}

	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		Properties params = request.params;

		// DT, FIELDS and MAP are required; a missing one fails at once with code 4.
		String type = params.getProperty("DT");
		if(type == null)
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "DT"));
		String fieldNames = params.getProperty("FIELDS");
		if(fieldNames == null)
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "FIELDS"));
		String fieldReplacers = params.getProperty("MAP");
		if(fieldReplacers == null)
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "MAP"));
		String statusParam = params.getProperty("STATUS");
		Integer[] status = null;

		// STATUS is a semicolon list, so "1001;1002" gives [1001, 1002]; a non-numeric token
		// throws `NumberFormatException`.
		if(statusParam != null) {
			StringTokenizer tokenizer = new StringTokenizer(statusParam, ";");

			status = new Integer[tokenizer.countTokens()];
			for(int i = 0; i < status.length; i++)
				status[i] = new Integer(tokenizer.nextToken());
		}
		String bDate = params.getProperty("BDate");
		String eDate = params.getProperty("EDate");
		String ql = params.getProperty("QUERY");
		String query = null;

		// Date bounds apply to column "[2]" only for the cash management agreement type with
		// STATUS exactly "1004"; every other request uses "[0]".
		String BDateColunm = (("doc/cash_management_agreement".equals(type) &&
				"1004".equals(statusParam)))?"[2]":"[0]";

		// Both bounds are inclusive string comparisons. With both dates and QUERY set, the result
		// is "[0]>='b' && [0]<='e' && ql". The `else` binds to the inner `query != null` test, so
		// a lone end date starts the expression.
		if(bDate != null && bDate.length() != 0)
			query = BDateColunm + ">='" + bDate + "'";
		if(eDate != null && eDate.length() != 0)
			if(query != null)
				query = query + " && " + BDateColunm + "<='" + eDate + "'";
			else
				query = BDateColunm + "<='" + eDate + "'";
		if(ql != null && ql.length() != 0)
			if(query != null)
				query = query + " && " + ql;
			else
				query = ql;

		if(Handler.getDocDefenition(type) == null) // loads the type's fields, which the query reads
			throw new SinkerException(4, Messages.getMessage("UnknownDocumentType", type));
		// When no dates or QUERY were given, `query` is still null at this point.
		query = new ExpressionBuilder(type, query, "xcont").build();
		StringTokenizer fns = new StringTokenizer(fieldNames, ";");
		StringTokenizer frs = new StringTokenizer(fieldReplacers, ";");
		Hashtable fieldsMap = new Hashtable();

		// FIELDS and MAP are paired by position, so "a;b" with "x;y" maps a→x and b→y. MAP needs
		// at least as many tokens as FIELDS, or `nextToken` throws `NoSuchElementException`. Extra
		// MAP tokens are ignored, and a repeated field name keeps its last mapping.
		while(fns.hasMoreTokens())
			fieldsMap.put(fns.nextToken(), frs.nextToken());

		return buildResponse(params, query, status, fieldsMap, request);
	}

	protected ServiceResponse buildResponse(Properties params, String query,
			Integer[] status, Hashtable fieldsMap, ServiceRequest3 request)
					throws SinkerException {
		DatabaseConnection db = (DatabaseConnection)params.get("$client_db");
		String docIds = params.getProperty("DOC_ID");
		Long[] docIdsLongs = null;

		// DOC_ID "5;7" gives [5, 7]. If the parameter is absent or empty, the array stays null and
		// documents are selected by type and query instead.
		if(null != docIds && 0 != docIds.length()) {
			StringTokenizer docIdsTokenizer = new StringTokenizer(docIds, ";");
			docIdsLongs = new Long[docIdsTokenizer.countTokens()];
			int idx = 0;
			while(docIdsTokenizer.hasMoreTokens()) {
				docIds = docIdsTokenizer.nextToken();
				docIdsLongs[idx++] = new Long(docIds);
			}
		}

		ContentResult result = new ContentResult();
		String listenerId = params.getProperty("LISTENER_ID", null);
		String notifierId = params.getProperty("NOTIFIER_ID", null);
		String type = params.getProperty("DT");
		String linksMode = params.getProperty("LINKS", "no_filter");

		// LISTENER_ID wins when both link IDs are present. Status, query, DOC_ID and LINKS only
		// affect the path with neither ID.
		if (listenerId == null && notifierId == null) {
			DocumentListFilter filter = new DocumentListFilter();
			filter.filterId = params.getProperty("FilterId");
			filter.statuses = status;
			filter.query = query;
			filter.docIds = docIdsLongs;
			filter.linksMode = linksMode;
			result.rows = loadDocuments(db, type, fieldsMap, filter,
			        params.getProperty("LOGIN"));
		} else if (listenerId != null) {
			result.rows = loadLinkedDocuments(db, fieldsMap, true, Long
			        .valueOf(listenerId));
		} else {
			result.rows = loadLinkedDocuments(db, fieldsMap, false, Long
			        .valueOf(notifierId));
		}

		// The header is built the same way on all three paths.
		result.header = new DefaultContent(type);
		String filterName = params.getProperty("Filter");
		result.header.add("Filter", filterName);
		result.header.add("CT", type);

		return new ServiceResponse(request.uid, result, "list");
	}

	/** Returns vector of <code>DefaultContent</code> of documents of specified
	 *  type loaded from the database
	 *  @param db <code>DatabaseConnection</code> object associated with the database
	 * 		from which to load documents
	 *  @param type document type
	 *  @param fieldsMap hashtable containing names of fields to load and their
	 * 		names in the resulting <code>DefaultContent</code>
	 *  @param filter filter id, document ids, statuses, XPath statement and
	 * 		links mode used to select documents
	 *  @param login login whose unallowed accounts restrict the list
	 */
	protected Vector loadDocuments(DatabaseConnection db, String type, Hashtable fieldsMap, DocumentListFilter filter,
			String login)
					throws SinkerException {

		try {
			String filterId = filter.filterId;
			Integer[] status = filter.statuses;
			Long[] docIds = filter.docIds;
			String query = filter.query;

			// The first `DocSignNum` entry for the type supplies `signNumStart`; it stays null
			// when there is none.
			SortableObjectSet docSignNumSet = db.query(
					new ObjectQuery(DocSignNum.class, 
							"docType=={0}",
							new Object[]{type})
					);

			String signNumStart = null;
			if(0 != docSignNumSet.size())
				signNumStart = Integer.toString(((DocSignNum)docSignNumSet.getObject(0)).signNum);

			DocumentType documentType = new DocumentType(Handler.getDocMeta(type));

			DocumentContentBuilder cb = new DocumentContentBuilder(
					type, signNumStart,
					fieldsMap, filterId,
					documentType);

			// With statuses and a query, the filter reads "type=={0} && status IN{1}&&<query>".
			// Parameter 1 is bound only when the status clause was added.
			if(docIds == null) {
				String filterQuery = "type=={0}";
				if (status != null)
					filterQuery += " && status IN{1}";
				if (query != null)
					filterQuery += "&&" + query;

				ObjectQuery q = new ObjectQuery(PersistentDocument.class,
						filterQuery).setParameter(0, type);
				if (status != null)
					q.bindParameter(1, status);

				SortableObjectSet docs = db.query(q);
				Hashtable linkedDocs = new Hashtable();
				Hashtable targetDocs = new Hashtable();

				// Loads every link only when the mode needs it. Each document is keyed by its ID
				// on the linked side and the target side. If a document has several links on one
				// side, the last `put` wins.
				if (!"no_filter".equals(filter.linksMode)) {
					SortableObjectSet links = db.query(new ObjectQuery(
					        DocLinks.class, null));
					for (int i = 0; i < links.size(); i++) {
						DocLinks link = (DocLinks) links.getObject(i);
						linkedDocs.put(new Long(link.linkedId), link);
						targetDocs.put(new Long(link.targetId), link);
					}
				}

				// Restricted documents are skipped first. "any" keeps documents with a link on
				// either side, and "no_links" keeps documents with none. A mode starting "doc/"
				// keeps a document only if its partner's type equals the mode, read from
				// `targetType` when the document is the linked one and `linkedType` when it is the
				// target. Other modes keep everything.
				for (int i = 0, n = docs.size(); i < n; i++) {
					PersistentDocument doc = (PersistentDocument) docs
					        .getObject(i);
					if(!isDocumentRestricted(documentType, doc, db, login)) {
						Long id = docs.getKey(i);
						if("any".equals(filter.linksMode) &&
								linkedDocs.get(id) == null &&
								targetDocs.get(id) == null) {
							continue;
						}
						if("no_links".equals(filter.linksMode) &&
								(linkedDocs.get(id) != null
								|| targetDocs.get(id) != null)) {
							continue;
						}
						if(filter.linksMode.startsWith("doc/")) {
							String type1 = (linkedDocs.get(id) == null) ?
									"" : ((DocLinks)linkedDocs.get(id)).targetType;
							String type2 = (targetDocs.get(id) == null) ?
									"" : ((DocLinks)targetDocs.get(id)).linkedType;
							if (!filter.linksMode.equals(type1) &&
									!filter.linksMode.equals(type2)) {
								continue;
							}
						}
						cb.addContent(id, doc);
					}
				}
			}
			else
				for(int i = 0; i < docIds.length; i++) {
					Long id = docIds[i];
					PersistentDocument doc = (PersistentDocument)db.load(id);
					if(type.equals(doc.type) &&
							!isDocumentRestricted(documentType, doc, db, login))
						cb.addContent(id, doc);
				}
			return cb.getContents();

		} catch (DocSyncException e) {
			Handler.writeLog("DocumentListLoader: "+Messages.getMessage("CanNotGetDocumentsList"), e);
			throw new SinkerException(4,
					Messages.getMessage("CanNotGetDocumentsList"), e);
		}
	}

	/**
	 * Provide checking if document is restricted.
	 * 
	 * A document is restricted if
	 *  - the login has unallowed accounts
	 *  - the document type is restrictable and uses accounts
	 *  - the account of the document is marked as unallowed
	 */
	private boolean isDocumentRestricted(DocumentType documentType,
			PersistentDocument doc, DatabaseConnection db, String login)
			throws SinkerException {
		// The table is fetched again for each document checked. An empty table means nothing is
		// restricted.
		Hashtable allowedSubjects = Handler.getUnallowedAccounts(login, db);
		if(allowedSubjects.size() > 0) {
			if(documentType.isRestrictable()
					&& documentType.usesAccounts()) {
				// Rebuilds typed document data from the stored content so the type can extract the
				// three account parts.
				DocumentData tempData = DocumentTypes.createDocumentData(doc.getType(), null);
				tempData.applyContent(doc.getDefaultCont());
				String part1 = documentType.getAccountPart1(tempData);
				String part2 = documentType.getAccountPart2(tempData);
				String part3 = documentType.getAccountPart3(tempData);
				// The key is the three parts joined with no separator, and only the value "-1"
				// marks the account as restricted.
				if("-1".equals(allowedSubjects.get(part1+part2+part3))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns Vector of DefaultContent of list of documents links loaded from
	 *  the database
	 *  @param db <code>DatabaseConnection</code> object associated with the database
	 * 		from which to load document links
	 *  @param fieldsMap hashtable containing names of fields to load and their
	 * 		names in the resulting <code>DefaultContent</code>
	 *  @param isLinkListener shows whether list should be built for listeners
	 *  @param id id of the document
	 */
	private Vector loadLinkedDocuments(DatabaseConnection db, Hashtable fieldsMap,
	        boolean isLinkListener, Long id) throws SinkerException {
		try {
			ObjectQuery query = null;
			// For a listener, the query finds links where the given document is `linkedId` and
			// returns their targets. For a notifier, it finds links where it is `targetId` and
			// returns the linked documents.
			if (isLinkListener)
				query = new ObjectQuery(DocLinks.class,
				        "linkedId=={0} && xstatus!={1}");
			else
				query = new ObjectQuery(DocLinks.class,
				        "targetId=={0} && xstatus!={1}");
			query.bindParameter(0, id);
			// Links whose xstatus equals 9002 are left out.
			query.bindParameter(1, new Long(9002));
			SortableObjectSet links = db.query(query);
			Vector rows = new Vector(links.size());
			for (int i = 0, n = links.size(); i < n; i++) {
				String docType = null;
				Long linkedDocId = null;
				DocLinks link = (DocLinks) links.getObject(i);
				if (isLinkListener) {
					docType = link.targetType;
					linkedDocId = Long.valueOf(link.targetId);
				} else {
					docType = link.linkedType;
					linkedDocId = Long.valueOf(link.linkedId);
				}
				PersistentDocument doc = (PersistentDocument) db
				        .load(linkedDocId);
				DefaultContent source = doc.getDefaultCont();
				UnicodeContent content = new UnicodeContent(docType);
				// Each mapped field is copied from the source field ID to its output name; fields
				// not in the map are dropped.
				for (Enumeration names = fieldsMap.keys(); names
				        .hasMoreElements();) {
					String fieldId = (String) names.nextElement();
					String fieldName = (String) fieldsMap.get(fieldId);
					content.set(fieldName, source.getValue(fieldId));
				}
				// CT and ID are set last, so they override any mapped field that has the same
				// output name.
				content.set("CT", docType);
				content.set("ID", linkedDocId.toString());
				rows.addElement(content);
			}
			return rows;
		} catch (DocSyncException e) {
			Handler.writeLog("DocumentListLoader: "+Messages.getMessage("CanNotGetDocumentsList"), e);
			throw new SinkerException(4,
			        Messages.getMessage("CanNotGetDocumentsList"), e);
		}
	}

}
