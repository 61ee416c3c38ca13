package com.melrinia.sinker;

import com.melrinia.ui.NamedValue2;
import com.melrinia.ui.ServiceRequest;

public interface RequestHandler {

    /**
     * Требуется ли соединение с локальной базой
     */
    boolean usesClientDb();

    NamedValue2 handle( final ServiceRequest srvReq ) throws ServiceException;

}
