/*
 * Loads account operations for clients in one of two modes. When the request carries data, each
 * entry is queried separately and the answers are collected into one object response. Otherwise
 * the request parameters describe a single client and account, and the query result is returned as
 * a list response. Both modes find the client's storage with Handler.getSubDatabase, build an
 * AccountInfo and pass it to queryOperations.
 */
package com.melrinia.support;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.BaseLoader;
import com.melrinia.sinker.ClientsQuery;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class MulticlientExtractLoader extends BaseLoader {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public Response load(RequestContext ctx) throws SinkerException {

        Properties params = ctx.params;
        
        // Batch mode: each element is a DefaultContent holding BDATE, EDATE and CID.
        if(ctx.data != null){
            Vector result = new Vector();

            Vector list = null;
            if(ctx.data instanceof Vector)
                list = (Vector) ctx.data;

            Enumeration en = list.elements();
            while(en.hasMoreElements()){
                // A success adds a status record with code 0 and then the ExtractData. A failure
                // adds only a code 4 record with the error message, so later entries still run;
                // with three entries where the second fails, the result holds five items.
                DefaultContent res = new DefaultContent("");
                try{
                    DefaultContent dc = (DefaultContent)en.nextElement();
                    String bDate = (String)dc.getFieldValue("BDATE");
                    // An empty date string is handled the same as a missing one.
                    if (bDate != null && bDate.length() == 0) {
                        bDate = null;
                    }
                    String eDate = (String)dc.getFieldValue("EDATE");
                    if (eDate != null && eDate.length() == 0) {
                        eDate = null;
                    }

                    String cid = (String)dc.getFieldValue("CID");
                    DocStorage subdb = Handler.getSubDatabase(cid);
                    if(subdb == null)
                        subdb = (DocStorage)params.get("$client_db");
                    AccountInfo ai = getAccountInfo(subdb, dc);
                    // Batch queries pass an empty type and the entry itself, where single mode
                    // passes TYPE and null.
                    ClientsQuery cq = queryOperations(subdb, bDate, eDate, "", ai, dc);

                    ExtractData ext = new ExtractData(cq.accounts, cq.operations);
                    res.add("code", "0");
                    result.addElement(res);
                    result.addElement(ext);
                }catch(Exception e){
                    Handler.writeLog("MulticlientExtractLoader: " + Messages.getMessage("CanNotGetOpers"), e);
                    res.add("code", "4");
                    res.add("msg",e.getMessage());
                    result.addElement(res);
                }
            }

            final Response response = new Response(ctx.requestId, result, "object");

            return response;
        }
        // Single mode: CID, accs, bic and TYPE are required, and a missing one throws
        // SinkerException with code 4. bDate, eDate and cur are optional, and an empty value
        // counts as absent.
        final String cid = params.getProperty("CID");
        if (cid == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "CID"));
        }

        DocStorage subdb = Handler.getSubDatabase(cid);
        if (subdb == null) {
            // Unlike batch mode, an unknown CID returns an empty-string response instead of
            // falling back to "$client_db".
            return new Response(ctx.requestId, "", "object");

        }

        String bDate = params.getProperty("bDate");
        if (bDate != null && bDate.length() == 0) {
            bDate = null;
        }

        String eDate = params.getProperty("eDate");
        if (eDate != null && eDate.length() == 0) {
            eDate = null;
        }

        String accs = params.getProperty("accs");
        if (accs == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "accs"));
        }

        String bic  = params.getProperty("bic");
        if (bic == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "bic"));
        }

        String cur = params.getProperty("cur");
        if (cur != null && cur.length() == 0) {
            cur = null;
        }

        String type = params.getProperty("TYPE");
        if (type == null) {
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "TYPE"));
        }

            final AccountInfo ai;
            try {
            ai = getAccountInfo(subdb, bic, accs, cur);
        } catch (Exception e) {
            Handler.writeLog("MulticlientExtractLoader: " + Messages.getMessage("CanNotGetOpers"), e);
            throw new SinkerException(4, Messages.getMessage("CanNotGetOpers"), e);
        }
            ClientsQuery res = queryOperations(subdb, bDate, eDate, type, ai, null);
            
            final Response response= new Response(ctx.requestId, res, "list");

        return response;
    }
}
