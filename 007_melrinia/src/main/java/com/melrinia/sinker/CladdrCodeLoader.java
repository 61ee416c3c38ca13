package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.ui.CladdrSearch;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.CladdrObject;

import java.util.Properties;

/**
 * FIND_CLADDR_CODE: finds one address object by its level (KIND, the level bit the address
 * reference uses: 16 regions ... 1 streets), its parent's code (PARENT, 0 for a region), its
 * "name abbreviation" (NAME) and post index (POST_INDEX), and answers its code in the fields of
 * the address reference; an object not found answers an empty record.
 */
public class CladdrCodeLoader implements RequestHandler {

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        KeyValueContent content = new KeyValueContent("");
        try {
            CladdrSearch search = new CladdrSearch(Integer.parseInt(params.getProperty("KIND")));
            long parent = Long.parseLong(params.getProperty("PARENT", "0"));
            CladdrObject obj = search.parseObject(parent, params.getProperty("NAME"), params.getProperty("POST_INDEX"));
            if (obj != null) {
                content.putField("CODE", CladdrObject.getCodeCanonic(obj.code));
                content.putField("NAME", obj.name);
                content.putField("ABBREV_NAME", obj.getAbbrev());
                content.putField("POST_INDEX", obj.index);
            }
        } catch (ChainedException e) {
            SinkerServer.logError("CladdrCodeLoader: " + Messages.getMessage("CanNotLoadCladdrRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCladdrRef"), e);
        }
        return new Response(req.queryName, content, "object");
    }

    public boolean usesClientDb() {
        return false;
    }
}
