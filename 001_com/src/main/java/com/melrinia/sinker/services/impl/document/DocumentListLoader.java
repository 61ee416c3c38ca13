/*
 * Builds document lists from a user's storage. It first merges optional begin and end dates and a
 * free query into one native query, then translates it for the document type. Then it either
 * selects documents of that type by status and query, or, when a listener or notifier id is given,
 * follows document links from that id. Each selection runs through a DocumentListBuilderWeb fed
 * with a map from requested field aliases to field indexes. The resulting Content rows are
 * flattened into ordered maps with readable key names. Data-access failures are logged and
 * rethrown as SinkerException with code 4.
 */
package com.melrinia.sinker.services.impl.document;

import serial.CountersException;

import com.melrinia.pc_banking.engine.DocumentListBuilderWeb;
import com.melrinia.pc_banking.engine.Filter;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentFieldType;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.services.impl.document.model.MultiDocumentListRequest;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentListLoader {

    public boolean isReadOnly(){
        return true;
    }

    /**
     * Runs the single-type selection for each type in the request, in the order given, and appends
     * every row to one response, so rows come grouped by type. The same dates, query, statuses and
     * fields apply to every type, and an empty type list gives an empty response.
     */
    public DocumentListResponse prepareMultiDocumentListResponse(IJeevesDao userDao, MultiDocumentListRequest req)
            throws SinkerException{

        DocumentListResponse response = new DocumentListResponse();
        List<Content> selectedVec;

        for (String type : req.getDocTypes()){
            selectedVec = prepareDocumentListContents(userDao, type, req);

            for (Content sel_rec : selectedVec){
                response.getDocumentList().add(makePlainDocument(sel_rec));
            }

        }

        return response;
    }

    /**
     * Single-type form of the method above: one selection, with each row flattened by
     * makePlainDocument into the response.
     */
    public DocumentListResponse prepareDocumentListResponse(IJeevesDao userDao, String docType, DocumentListRequest request)
            throws SinkerException{
        List<Content> selectedVec;

        selectedVec = prepareDocumentListContents(userDao, docType, request);
        DocumentListResponse response = new DocumentListResponse();
        for (Content sel_rec : selectedVec){
            response.getDocumentList().add(makePlainDocument(sel_rec));
        }
        return response;
    }

    /**
     * Returns raw Content rows for one type. When neither a listener id nor a notifier id is set,
     * it filters by the request's filter id, statuses and combined query. Otherwise it lists
     * documents linked to the given id and applies no date or query condition.
     */
    public List<Content> prepareDocumentListContents(IJeevesDao userDao,String docType, DocumentListRequest request)
        throws SinkerException{

        Long listenerId, notifierId;
        Filter filter;
        List<Status> status_numbers;

        List<Content> selectedVec;

        String query = request.getQuery();
        String nativeQuery = null;

        // Добавляем условия на даты
        if (request.getBdate()!=null) {
            // The dates are formatted by DateUtils and compared against the field reference [0].
            // With both dates and a query "q", the result is "[0]>='B' && [0]<='E' && (q)". With
            // only a query, the result is "q" as is.
            nativeQuery =  "[0]>='" + DateUtils.formatDate(request.getBdate()) + "'";
        }
        if (request.getEdate()!=null) {
            if(nativeQuery!=null) nativeQuery += " && [0]<='" + DateUtils.formatDate(request.getEdate()) + "'";
            else nativeQuery =  "[0]<='" + DateUtils.formatDate(request.getEdate()) + "'";
        }
        if (query != null && query.length() != 0) {
            // The parentheses keep the user query as a single term next to the date bounds.
            if(nativeQuery!=null) nativeQuery += " && (" + query + ")";
            else nativeQuery =  query;
        }
        // Переводим нативный запрос в запрос Jeeves
        QueryTranslator trans = new QueryTranslator(docType, nativeQuery);
        // The translated string is used only on the plain selection path below.
        String sql_query = trans.getJeevesQueryString();

        // Селектим
        notifierId = request.getNotifierId();
        // The assignment inside the condition also fills listenerId for the linked branch.
        if ( ((listenerId = request.getListenerId()) == null) && (notifierId == null) ) {

            Hashtable extraDataMap = createMapTable(request, docType);

            filter = new Filter();
            // A null doc_id makes selectDocuments run a query instead of loading documents by id.
            // Because a status array is always built here, the status clause is always added to
            // that query.
            filter.filterId = request.getFilterId();

            status_numbers = request.getStatuses();
            filter.status = new Integer[status_numbers.size()];
            for (int i=0; i< status_numbers.size(); i++) {
                filter.status[i] = status_numbers.get(i).intValue();
            }
            filter.query = sql_query;
            filter.doc_id = null;

            try {
                // Passing false keys the builder's rows by internal oid rather than by external
                // id.
                selectedVec = selectDocuments(userDao, docType,  extraDataMap, filter, false);
            } catch (CountersException e) {
                Handler.writeLog(new StringBuilder("DocumentListLoader: ").append(Messages.get("CanNotGetDocumentsList")).toString(), e);
                throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
            }
        } else {
            Long listener_notifier_id;
            String type;
            boolean is_notifier;
            String str_id;

            // When both ids are present, the notifier id takes precedence.
            if (notifierId != null){
                is_notifier=true;
                listener_notifier_id = notifierId;
            } else {
                is_notifier=false;
                listener_notifier_id = listenerId;
            }

            // In the notifier case the listed documents are the listeners, so their type must come
            // from the request. Otherwise the listed documents are of docType.
            if ((type = (is_notifier ? request.getListenerType() : docType))==null){
                throw new SinkerException(4,
                        "Не указан тип " + (is_notifier ? "документов-слушателей" : "слушаемых документов"));
            }
            Long int_id;

            // The field map is built for the type of the documents being listed, which is not
            // always docType.
            Hashtable extraDataMap = createMapTable(request, type);

            selectedVec = selectLinkedDocuments(userDao, extraDataMap,is_notifier ,listener_notifier_id, type, request.getFilterId());
            // If nothing is linked to the given id, it is treated as an id to be mapped through
            // getIntId and the lookup is retried with the mapped internal id. When no mapping
            // exists, the empty list is returned.
            if ( selectedVec.isEmpty() && ((str_id = listener_notifier_id.toString()) != null) ){
                if ((int_id = getIntId(userDao,str_id))!=null){
                    selectedVec = selectLinkedDocuments(userDao,extraDataMap,is_notifier, int_id, type, request.getFilterId());
                }
            }
        }

        return selectedVec;
    }


    /**
     * Copies well-known short keys of a row to readable names, then adds every original key.
     * Because a LinkedHashMap keeps insertion order, the readable names come first.
     */
    private Map<String, Object> makePlainDocument(Content sel_rec ){
        Map<String, Object> doc = new LinkedHashMap<String, Object>();

        doc.put("DOC_ID", sel_rec.get("ID"));
        doc.put("SYNC", sel_rec.get("S") );
        doc.put("WAIT_COMMIT", sel_rec.get("SS"));
        String real_state = sel_rec.get("ST");
        //статус может содержать дополнительную часть через ';'
        String[] states = real_state.split(";");
        // Only the first two parts are used. For example, "5;x" gives "5" and "x", "5" gives "5"
        // and "", and "5;x;y" gives "5" and "x".
        if (states.length>1) {
            doc.put("STATUS_DOC", states[0]);
            doc.put("STATUS_DOC_EXTRA", states[1]);
        } else {
            doc.put("STATUS_DOC", real_state);
            doc.put("STATUS_DOC_EXTRA", "");
        }

        doc.put("COMMENTS", sel_rec.get("C") );
        doc.put("CLIENT_COMMENTS", sel_rec.get("COM") );
        // VERSION is the only value converted to a number; a non-numeric value throws
        // NumberFormatException.
        doc.put("VERSION", Integer.valueOf(sel_rec.get("V")));
        doc.put("ACT_TIME", sel_rec.get("T") );
        doc.put("ATT_CNT", sel_rec.get("A") );
        doc.put("READED", sel_rec.get("R") );

        // The raw short keys stay in the map as well. A raw key equal to one of the readable names
        // replaces that value but keeps the earlier position.
        doc.putAll(sel_rec);

        return doc;

    }

    /**
     * Requested fields keep the order of the request. When the request names none, every field of
     * the type is returned except list fields.
     */
    private List<DocField> getDocFields(List<FieldInfoRequest> fields, ContentMeta contentMeta, String docType) {
        List<DocField> requestedFields = new ArrayList<DocField>();

        if (fields != null && !fields.isEmpty()) {
            for (FieldInfoRequest fi : fields) {
                DocField fieldInfo =  convertFieldInfo(fi, contentMeta, docType);
                requestedFields.add(fieldInfo);
            }
        }
        else {
            // если поля не указаны, то возвращаем все, кроме списочных
            for (int i = 0; i < contentMeta.getFieldCount(); i++) {
                ContentField f =contentMeta.getField(i);

                if (f.getFieldType() != ContentFieldType.TFT_LIST) {
                    requestedFields.add(new DocField(f));
                }
            }
        }
        return requestedFields;
    }

    /**
     * A numeric id takes precedence over a name. An id lookup builds the field from its metadata
     * alone, and the request alias is applied only on the name path. A request with neither id nor
     * name yields null.
     */
    private  DocField convertFieldInfo(FieldInfoRequest fi, ContentMeta meta, String docType) {
        if (fi.getId() != null) {

            int fieldIndex = fi.getId();
            // Valid ids run from 0 to count minus one; with 10 fields, id 10 is rejected.
            if (fieldIndex < 0 || fieldIndex >= meta.getFieldCount()) {
                throw new RuntimeException(MessageFormat.format("Поле с идентификатором {0}"
                        + " в описании документа типа {1} не найдено", fieldIndex, docType));
            }

            return new DocField(meta.getField(fieldIndex));
        }
        else if (fi.getName() != null) {
            ContentField f = meta.getField(fi.getName());
            if (f == null) {
                throw new RuntimeException(MessageFormat.format("Поле с наименованием ''{0}''"
                        + " в описании документа типа {1} не найдено", fi.getName(), docType));
            }

            // Without an alias, the field is keyed by its own name.
            String alias = fi.getAlias() == null ? f.getName() : fi.getAlias();

            return new DocField(f.getId(),alias);
        }
        return null;
    }

    /**
     * Fills a DocumentListBuilderWeb either from a query over all documents or from explicit oids,
     * and returns its rows. The external flag decides whether query results are keyed by external
     * id or by internal oid.
     */
    private List<Content> selectDocuments(IJeevesDao userDao, String docType, Hashtable extraDataMap, Filter filter, boolean external)
            throws CountersException, SinkerException {
        String fid = filter.filterId;
        Integer[] st = filter.status;
        Long[] did = filter.doc_id;
        String query = filter.query;

        DocumentListBuilderWeb docList = new DocumentListBuilderWeb(userDao,extraDataMap,fid);

        if ( did == null ) {
            // The {0} and {1} placeholders match the docType and st arguments passed to the DAO
            // with it. With statuses and a query "q", the template becomes "type=={0} && status
            // IN{1} && q".
            String qry = "type=={0}";

            if (st != null)
                qry += " && status IN{1}";

            if (query != null)
                qry += " && " + query;

            List<PersistentDocument> docs = userDao.listPersistentDocumentByQuery(qry,docType,st);
            for (PersistentDocument doc : docs) {
                docList.append(external ? new Long(doc.getExternalID()) : doc.oid, doc);
            }
        } else {
            for (Long oid : did) {
                PersistentDocument doc = userDao.loadDocumentById(oid);
                // When explicit oids are given, any loaded document of another type is dropped.
                if (docType.equals(doc.type))
                    docList.append( oid, doc);
            }
        }

        return docList.getVector();
    }

    private void fillLinkedContent(IJeevesDao userDao,String docType, List<Content> selectedVec, RequestParam param, Hashtable extraDataMap)
            throws SinkerException  {
        //для документов типа doc/currency_transit_notify вычисляем ссылочный документ
        if ("doc/currency_transit_notify".equals(docType)) {
            for (Content row : selectedVec) {

                List<DocLinks> res;
                try{
                    res = userDao.listDocLinksByTargetId(Long.parseLong(row.get("ID")));
                }catch (CountersException e)   {
                    Handler.writeLog(new StringBuilder("DocumentListLoader: ").append(Messages.get("CanNotGetDocumentsList")).toString(), e);
                    throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
                }

                if (!res.isEmpty()) {
                    DocLinks d = res.get(0);
                    row.put("LINKED_DOC_ID", String.valueOf(d.linkedId));
                    row.put("LINKED_DOC_TYPE", d.linkedType);
                }

            }
        }
        else {
            String additionalDocType = param.getProperty("ADDITIONAL_DOC_TYPE");

            if (additionalDocType != null && "budget_payment_list".equals(param.getProperty("FilterId"))) {
                final String prefix = additionalDocType.substring(4).toUpperCase();

                for (Content row : selectedVec) {
                    String oid = row.get("ID");

                    try {
                        Vector<Object[]> linkedContents = selectRawLinkedDocuments(userDao,true,new Long(oid));

                        for (int i = 0; i < linkedContents.size(); i++) {
                            TypedContent linkedContent = ContentConverter.toTypedContent(additionalDocType, linkedContents.get(0));
                            ContentMeta meta = ContentConverter.getDocDef(linkedContent.getType());
                            //чтобы вытащить только нужные поля будем итерировать их список
                            Enumeration keyEnum = extraDataMap.keys();
                            while (keyEnum.hasMoreElements()) {
                                String key = (String)keyEnum.nextElement();
                                String idx = (String)extraDataMap.get(key);

                                ContentField fld = meta.getField(Integer.parseInt(idx));
                                if (fld.isListField()) {
                                    TypedContentList listField = linkedContent.getListField(fld.getName());
                                    List rows = listField.getList();
                                    int cnt = rows.size();

                                    for (int k = 0; k < cnt; k++) {
                                        TypedContent c = (TypedContent)rows.get(k);
                                        for (ContentField f : fld.getFields()) {
                                            row.put(prefix +"."+key+"."+k+"."+f.getName(), c.get(f.getName()));
                                        }
                                    }
                                }
                                else {
                                    row.put(prefix+"."+key, linkedContent.getValueByIdx(idx));
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Lists link records in one direction and loads the document at the other end of each link.
     * For a notifier, the oid is the link source and the results are link targets of the given
     * type. For a listener, the roles are swapped and the linked ids are loaded.
     */
    private List<Content> selectLinkedDocuments(IJeevesDao userDao,Hashtable extraDataMap,boolean is_notifier , Long oid, String type, String fid)
            throws SinkerException {
        try {
            DocumentListBuilderWeb docList = new DocumentListBuilderWeb(userDao,extraDataMap,fid);
            List<DocLinks> res = userDao.listDocLinks(is_notifier?oid:null, is_notifier?null:oid, null, Long.valueOf(9002L),
                                               is_notifier?null:type, is_notifier?type:null);

            for ( DocLinks rr : res ) {
                Long doc_oid = is_notifier?rr.targetId:rr.linkedId;
                docList.append(doc_oid, userDao.loadDocumentById(doc_oid));
            }
            return docList.getVector();
        } catch (CountersException e) {
            Handler.writeLog(new StringBuilder("DocumentListLoader: ").append(Messages.get("CanNotGetDocumentsList")).toString(), e);
            throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
        }
    }

    private Vector<Object[]> selectRawLinkedDocuments(IJeevesDao userDao,boolean      is_notifier , Long oid)
            throws SinkerException {
        try {
            List<DocLinks> links = userDao.listDocLinks(is_notifier?oid:null, is_notifier?null:oid, null, Long.valueOf(Status.DELETED_LOCAL.intValue()));

            Vector<Object[]> contents = new Vector<Object[]>();
            for ( DocLinks link : links ) {
                Long doc_oid = is_notifier?link.targetId:link.linkedId;
                contents.add(userDao.loadDocumentById(doc_oid).getContent());
            }
            return contents;
        } catch (CountersException e) {
            Handler.writeLog(new StringBuilder("DocumentListLoader: ").append(Messages.get("CanNotGetDocumentsList")).toString(), e);
            throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
        }
    }



    /**
     * Maps each requested field's alias to its index as a string, which is the form
     * DocumentListBuilderWeb receives.
     */
    private Hashtable createMapTable(DocumentListRequest request, String docType) {

        ContentMeta contentMeta = ContentConverter.getDocDef(docType);

        List<DocField> fieldInfos = getDocFields(request.getFields(), contentMeta, docType);

        Hashtable extraDataMap = new Hashtable();
        // If two requested fields share an alias, the later one wins.
        fieldInfos.forEach((fi) -> extraDataMap.put(fi.getAlias(), String.valueOf(fi.getId())));

        return extraDataMap;
    }

    /**
     * Resolves an id through the storage's id map to an internal id. It returns null when no
     * mapping exists and wraps lookup failures as a SinkerException that names the id.
     */
    private Long getIntId(IJeevesDao userDao,String id) throws SinkerException {
        try {
            IdMapClass imc = userDao.findIdMapClass(id);

            if (imc==null)
                return null;

            return imc.InternalId;

        } catch (CountersException e) {
            Handler.writeLog(new StringBuilder("DocumentListLoader: ").append(Messages.get("NoDoc", id)).toString(), e);
            throw new SinkerException(4, Messages.get("NoDoc", id), e);
        }
    }


}
