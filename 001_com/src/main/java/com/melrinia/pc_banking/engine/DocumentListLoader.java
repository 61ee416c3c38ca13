package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;


public class DocumentListLoader implements RequestHandler
{
	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public Response invoke(Request oRequest) throws SinkerException
	{
		String docType;
		Hashtable mapTable;
		RequestParam param = oRequest.param;
		String FIELDS;
		String MAP;
		boolean use_ext_id;

		IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");

		if ((docType = param.getProperty("DT")) == null)
			throw new SinkerException(4, Messages.get("ParamNotFound", "DT"));
		if ((FIELDS = param.getProperty("FIELDS")) == null)
			throw new SinkerException(4, Messages.get("ParamNotFound", "FIELDS"));
		if ((MAP = param.getProperty("MAP")) == null)
			throw new SinkerException(4, Messages.get("ParamNotFound", "MAP"));
		Integer[] status = tokenizeStatuses(param.getProperty("STATUS"));
		String BDate = param.getProperty("BDate");
		String EDate = param.getProperty("EDate");
		String querystr;
		String QUERY = param.getProperty("QUERY");
		String filterId;

		String dateQryToAdd = null;
		if (BDate != null && BDate.length() != 0)
			dateQryToAdd = "[0]>=" + "'" + BDate + "'";
		if (EDate != null && EDate.length() != 0)
		{
			if (dateQryToAdd != null)
				dateQryToAdd += " && " + "[0]<=" + "'" + EDate
						+ "'";
			else
				dateQryToAdd = "[0]<=" + "'" + EDate + "'";
		}

		String useEmptyDate = param.getProperty("EmptyDate");
		if (dateQryToAdd != null && useEmptyDate != null
				&& "true".equals(useEmptyDate))
			dateQryToAdd = "(" + dateQryToAdd + "||[0]==null)";

		if (QUERY != null && QUERY.length() != 0)
		{
			if (dateQryToAdd != null)
				dateQryToAdd += " && " + "(" + QUERY + ")";
			else
				dateQryToAdd = QUERY;
		}

		QueryTranslator queryTranslator = new QueryTranslator(docType, dateQryToAdd);
		querystr = queryTranslator.getJeevesQueryString();
		filterId = param.getProperty("FilterId");

		mapTable = createMapTable(FIELDS, MAP);

		if (Handler.getDocDefenition(docType) == null)
			throw new SinkerException(4, Messages.get("UnknownDocumentType", docType));

		Long[] doc_id = null;
		String DOC_ID_PARAM;
		if ((DOC_ID_PARAM = param.getProperty("DOC_ID")) != null
				&& DOC_ID_PARAM.length() != 0)
		{
			StringTokenizer docIdTokens = new StringTokenizer(DOC_ID_PARAM, ";");
			doc_id = new Long[docIdTokens.countTokens()];
			int i = 0;
			while (docIdTokens.hasMoreTokens())
			{
				String id = docIdTokens.nextToken();
				doc_id[i] = new Long(id);
				i++;
			}
		}

		List vector;
		ListResponse lresponse;

		lresponse = new ListResponse();
		lresponse.setResponseType(ResponseType.list);

		Content header;
		header = new Content();
		lresponse.setHeader(header);

		String listener_id = param.getProperty("LISTENER_ID", null);
		String notifier_id = param.getProperty("NOTIFIER_ID", null);
		
		if ((listener_id != null || notifier_id != null))
		{
			String current_id;
			String current_type;
			boolean isListener;

			if ((isListener = (listener_id != null)))
			{
				current_id = listener_id;
				current_type = param.getProperty("LISTENER_TYPE", null);
			}
			else
			{
				current_id = notifier_id;
				current_type = param.getProperty("NOTIFIER_TYPE", null);
			}
			vector = selectLinkedDocuments(clientDao, mapTable, isListener,
					Long.valueOf(current_id), current_type);
			if (vector.isEmpty())
			{
				// fall back to the internal id mapped to this external id
				Long intId = getIntId(clientDao, current_id);
				if (intId != null)
					vector = selectLinkedDocuments(clientDao, mapTable,
							isListener, intId, current_type);
			}
		}
		else
		{

			Filter filter = new Filter();
			filter.filterId = filterId;
			filter.status = status;
			filter.query = querystr;
			filter.doc_id = doc_id;

			try
			{
				use_ext_id = "true".equals(param.getProperty("USE_EXT_ID",
						"false"));
			
				vector = selectDocuments(clientDao, docType, mapTable, filter,
						use_ext_id);
			}
			catch (CountersException ex)
			{
				Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
				throw new SinkerException(4,
						Messages.get("CanNotGetDocumentsList"), ex);
			}
		}

		header.put("Content-Type", docType);
		String filterId1;
		filterId1 = param.getProperty("Filter");
		header.put("Filter", filterId1);
		header.put("CT", docType);	

		fillLinkedContent(clientDao, vector, param);
		
		lresponse.setContent(vector);
		return new Response(oRequest.uid, lresponse, "list");
	}

	Integer[] tokenizeStatuses(String string)
	{
		Integer[] status = null;
		if (string != null)
		{
			StringTokenizer st = new StringTokenizer(string, ";");
			status = new Integer[st.countTokens()];
			for (int i = 0; i < status.length; i++)
			{
				String tok = st.nextToken();
				status[i] = new Integer(tok);
			}
		}
		return status;
	}

	protected List<Content> selectDocuments(IJeevesDao clientDao, String docType, Hashtable mapTable, Filter filter,
			boolean use_ext_id) throws CountersException, SinkerException
	{
		String filterId, querystr, query;
		Integer[] status;
		Long[] doc_id;

		filterId = filter.filterId;
		status = filter.status;
		doc_id = filter.doc_id;
		query = filter.query;

		DocumentListBuilderWeb builder = new DocumentListBuilderWeb(clientDao, mapTable,
				filterId);
		if (doc_id == null)
		{
			querystr = "type=={0}";
			if (status != null)
				querystr += " && " + "status IN{1}";		
			if (query != null)
				querystr = querystr + " && " + query;
			
			List<PersistentDocument> list = clientDao.listPersistentDocumentByQuery(querystr, docType, status);
			for (PersistentDocument oD: list) {
				builder.append(use_ext_id ? new Long(oD.getExternalID())
						: oD.oid, oD);
			}
			
		}
		else
		{
			for (Long docid : doc_id)
			{
				PersistentDocument oD = clientDao.loadDocumentById(docid);
				if (docType.equals(oD.type))
				{
					builder.append(docid, oD);
				}
			}
		}
		return builder.getVector();
	}
	
	private void fillLinkedContent(IJeevesDao clientDao, List<Content> vector, RequestParam param) throws SinkerException {
		String additionalDocType = param.getProperty("ADDITIONAL_DOC_TYPE");
		String additionalFields = param.getProperty("ADDITIONAL_FIELDS");
		String additionalMap = param.getProperty("ADDITIONAL_MAP");
		String filterId = param.getProperty("FilterId");
		
		if (additionalDocType == null || !"budget_payment_list".equals(filterId))
			return;
		
		String prefix = additionalDocType.substring(4);
		prefix = prefix.toUpperCase();
		
		for (Content o: vector) {
			String parentId = o.get("ID");
			try {
				Hashtable map = createMapTable(additionalFields, additionalMap);
				Vector additionalDocuments = selectRawLinkedDocuments(clientDao, true, new Long(parentId));
				
				for(int i=0; i < additionalDocuments.size(); i++) {
					TypedContent doc = ContentConverter.toTypedContent(additionalDocType,
							(Object[]) additionalDocuments.get(i));
					
					ContentMeta cm = ContentConverter.getDocDef(doc.getType());
					Enumeration en = map.keys();
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						String idx = (String) map.get(key);
						ContentField field = cm.getField(Integer.parseInt(idx));
						if (field.isListField()) {
							TypedContentList tc = doc.getListField(field.getName());
							List l = tc.getList();
							int count = l.size();
							for(int j=0; j < count; j++) {
								TypedContent _row = (TypedContent) l.get(j);
								for(ContentField f: field.getFields()) {
									String name = prefix + '.' + key + "." + j + "." + f.getName();
									String value = _row.get(f.getName());
									o.put(name, value);
								}
							}
						}
						else {
							String name = prefix + '.' + key;
							String value = doc.getValueByIdx(idx);
							o.put(name, value);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private List<Content> selectLinkedDocuments(IJeevesDao clientDao, Hashtable mapTable, boolean isListener,
			Long parentId, String linkType) throws SinkerException
	{
		try
		{
			List<Content> rs = new ArrayList<Content>();
			Long toId, fromId;
			toId = null;
			fromId = null;
			if (isListener)
			{
				toId = parentId;
			}
			else
			{
				fromId = parentId;
			}
			String lType_from = null;
			String lType_to = null;
			if (linkType != null)
			{
				if (isListener)
				{
					lType_to = linkType;
				}
				else
				{
					lType_from = linkType;
				}
			}
			List<DocLinks> links = clientDao.listDocLinks(toId, fromId, null, Long.valueOf(9002L), lType_from, lType_to);
			for (DocLinks link : links) 
			{
				String docType;
				Long linkId;
				if (isListener)
				{
					docType = link.targetType;
					linkId = link.targetId;
				}
				else
				{
					docType = link.linkedType;
					linkId = link.linkedId;
				}
				
				PersistentDocument oD = clientDao.loadDocumentById(linkId);
				
				Content content = new Content();
				content.put("Content-Type", docType);
				Enumeration mapEnum = mapTable.keys();
				while (mapEnum.hasMoreElements())
				{
					String key = (String) mapEnum.nextElement();
					// mapped values are field ids, as in DocumentListBuilderWeb; templates are not expanded here
					String field = (String) mapTable.get(key);
					String value = field.contains("{") ? null
							: ContentConverter.getDocDef(oD.getType()).getStringValue(Integer.parseInt(field), oD.getContent());
					content.put(key, value);
				}

				content.put("CT", docType);
				content.put("ID", Long.toString(linkId)); 
				content.put("ST", Integer.toString(oD.getStatus()));
				rs.add(content);
			}
			return rs;
		}
		catch (CountersException ex)
		{
			Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
			throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), ex);
		}
	}	

	private Vector<Object[]> selectRawLinkedDocuments(IJeevesDao clientDao, boolean isListener, Long parentId) throws SinkerException
	{
		try
		{
			Long toId, fromId;
			toId = null;
			fromId = null;
			if (isListener)
			{
				toId = parentId;
			}
			else
			{
				fromId = parentId;
			}
			
			List<DocLinks> rq = clientDao.listDocLinks(toId, fromId, null, Long.valueOf(Status.DELETED_LOCAL.intValue()));

			Vector<Object[]> rs = new Vector<Object[]>();
			for (DocLinks link : rq) {
				PersistentDocument oD = clientDao.loadDocumentById(isListener ? link.targetId : link.linkedId);
				rs.add(oD.getContent());
			}
			
			return rs;
		}
		catch (CountersException ex)
		{
			Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
			throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), ex);
		}
	}
	
	private Hashtable createMapTable(String FIELDS, String MAP)
	{
		String key, value;
		StringTokenizer fieldTokens = new StringTokenizer(FIELDS, ";");
		StringTokenizer mapTokens = new StringTokenizer(MAP, ";");
		Hashtable mapTable = new Hashtable();

		while (mapTokens.hasMoreTokens())
		{
			String partToken = mapTokens.nextToken();
			int index;
			if ((index = partToken.indexOf("=")) >= 0)
			{
				key = partToken.substring(0, index);
				value = partToken.substring(index + 1);
				// skip one field token for every placeholder in the template
				for (int i = 0; i < value.length(); i++)
				{
					char c = value.charAt(i);
					if (c == '{')
						fieldTokens.nextToken();
				}
			}
			else
			{
				key = partToken;
				value = fieldTokens.nextToken();
			}
			mapTable.put(key, value);
		}

		return mapTable;
	}

	private Long getIntId(IJeevesDao clientDao, String extId) throws SinkerException
	{
		try
		{
			IdMapClass imc = clientDao.findIdMapClass(extId);
			if (imc == null)
				return null;
			return imc.InternalId;
		}
		catch (CountersException ex)
		{
			Handler.writeLog("DocumentListLoader: " + Messages.get("NoDoc", extId), ex);
			throw new SinkerException(4, Messages.get("NoDoc", extId), ex);
		}
	}
}
