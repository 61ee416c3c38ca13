/*
 * Answers a request with the number of documents of each requested type, summed over all
 * sub-client databases. It fails with SinkerException code 4 when the client database or the
 * DOC_TYPES parameter is missing. Each semicolon-separated, trimmed type becomes a key in the
 * content, with its count stored as a decimal string, and the result is returned as a Response of
 * type "object".
 */
package com.melrinia.support;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.BaseHandler;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;

import java.util.StringTokenizer;

public class StateMonitorHandler extends BaseHandler
{

    @Override
    public Response process(Transaction transaction) throws SinkerException
	{
		// Only its presence is checked; the counting itself uses the sub-client databases.
		DocStorage database = (DocStorage)transaction.params.get("$client_db");
		if(database == null)
			throw new SinkerException(4, IconFactory.getText("SyncPlease"));

        String paramDocTypes = transaction.params.getProperty("DOC_TYPES");
        if(paramDocTypes == null || paramDocTypes.length() == 0)
            throw new SinkerException(4, IconFactory.getText("NoStateMonitorParam"));

        // Example: "INV; ORD" yields the types "INV" and "ORD".
        StringTokenizer st = new StringTokenizer(paramDocTypes, ";");
        DefaultContent content = new DefaultContent("");

        String subClients[] = Handler.getSubClientIDs();
        String docType;
        int count;
        DocStorage subDatabase;
        while(st.hasMoreElements())
        {
            docType = st.nextToken().trim();
          
            count = 0;
            for(int i = 0; i < subClients.length; i++)
            {
                subDatabase = Handler.getSubDatabase(subClients[i]);
                // A sub-client without a database adds nothing, so a type can end up with count 0.
                if(subDatabase != null)
                    count += countDocuments(docType, subDatabase); 
            }
            content.set(docType, Integer.toString(count));
        }
        
        return new Response(transaction.requestId , content, "object");
    }
}
