package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

/**
 * HANDLE_DOC_LINKS: links a notifier document to a listener document or removes the link
 * (ACTION add/remove); DocLinkProcessor does the work, answered in this server's form.
 */
class ProcessDocLinks implements RequestHandler {

    private final DocLinkProcessor processor = new DocLinkProcessor();

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        try {
            ServiceResponse res = processor.load(
                    new ServiceRequest3(null, req.queryName, req.parameters, req.context));
            return new Response(req.queryName, res.data, res.contentType, res.warnMsg);
        } catch (SinkerException e) {
            throw new ServiceException(e.getCode(), e.getMessage(), e);
        }
    }
}
