package com.melrinia.ui;

import com.melrinia.service.Response;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerServer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * GET_SERVICES: the list of services (request names) the local server answers.
 */
public class ServicesLoader implements RequestHandler {
    private final SinkerServer server;

    public ServicesLoader(SinkerServer server) {
        this.server = server;
    }

    public boolean usesClientDb() {
        return false;
    }

    public Response handle(ServiceRequest req) {
        Vector names = new Vector();
        for (Enumeration e = server.getHandlerKeys(); e.hasMoreElements();)
            names.addElement(e.nextElement());
        return new Response(req.queryName, names, "list");
    }
}
