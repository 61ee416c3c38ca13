package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.sinker.web.protocol.SimpleResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deletes each document listed in the request data and returns one result per entry, in input
 * order.
 */
public class DocumentRemover implements RequestHandler {
    
    @Override
    public boolean isReadOnly() {
        return false;
    }
	

    @Override
    @SuppressWarnings({"EqualsBetweenInconvertibleTypes"})
    public Response invoke(Request r_param) throws SinkerException {
        RequestParam param = r_param.param;
        IJeevesDao jeevesDao = (IJeevesDao) param.get("$client_dao");
        List<SimpleResponse> res = new ArrayList<SimpleResponse>();
	    List<Map> list = (ArrayList<Map>)r_param.data;
	    for (Map header_cont : list) {
            Content header_doc = new Content((Map) header_cont.get("header"));
            String ct = header_doc.get("CT");
            String id = header_doc.get("ID");
            // A missing ID or CT, or an unknown type, throws and aborts the whole batch, including
            // entries after it.
            if (id == null) throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
            if (ct == null) throw new SinkerException(4, Messages.get("ParamNotFound", "CT"));
            if (Handler.getDocDefenition(ct) == null) {
                throw new SinkerException(4, Messages.get("UnknownDocumentType", ct));
            }
            Content r_header = new Content();
            Content r_content = new Content();
            try {
                DocumentHandler.deleteDocument(jeevesDao, Long.parseLong(id));
                r_header.put("code", "0");
                r_content.put("ID", id);
            } catch (Throwable ex) {
                r_header.put("code", "4");
                r_header.put("msg", ex.getMessage());
                r_content = null;
            }
            SimpleResponse resp = new SimpleResponse();
            resp.setResponseType(ResponseType.raw_doc);
            resp.setHeader(r_header);
            resp.setContent(r_content);
            res.add(resp);
        }
	    return new Response(r_param.uid, res, "object");
    }
    
}
