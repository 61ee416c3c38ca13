/*
 * Returns the client's employee list from the client DAO as a list response, and the handler is
 * marked read-only.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;

public class GetClientEmployees implements RequestHandler {
    public GetClientEmployees() {
    }

    @Override
    public Response invoke( Request req ) throws SinkerException {
        // Получаем dao клиента
        final IJeevesDao ijeevesDao = (IJeevesDao)req.param.get("$client_dao");
        List<?> list;
        try {
             list = ijeevesDao.listClientEmployees();
        } catch( Exception e ) {
            String errorMessage = "Произошла ошибка во время загрузки сотрудников клиента";
            throw new SinkerException( 4, errorMessage );
        }
        // Оформляем ответное сообщение
        return new Response( req.uid, list, "list");  
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

}
