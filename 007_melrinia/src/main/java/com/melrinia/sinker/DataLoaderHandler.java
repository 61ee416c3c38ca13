package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

/**
 * Serves a DataLoader (the handler form of Handler's request map) in SinkerServer's request map:
 * the request and its answer are passed across as they are; a reusable loader is served during a
 * synchronisation too, as Handler does.
 */
class DataLoaderHandler implements RequestHandler {

    private final DataLoader loader;

    DataLoaderHandler(DataLoader loader) {
        this.loader = loader;
    }

    public boolean usesClientDb() {
        return loader.isReusable();
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        try {
            ServiceResponse res = loader.load(
                    new ServiceRequest3(null, req.queryName, req.parameters, req.context));
            return new Response(req.queryName, res.data, res.contentType, res.warnMsg);
        } catch (SinkerException e) {
            throw new ServiceException(e.getCode(), e.getMessage(), e);
        }
    }
}
