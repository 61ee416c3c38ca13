package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;

public interface RequestHandler {

    /**
     * Требуется ли соединение с локальной базой
     */
    boolean usesClientDb();

    /**
     * Failures are reported as ServiceException.
     */
    Response handle( final ServiceRequest srvReq ) throws ServiceException;

}
