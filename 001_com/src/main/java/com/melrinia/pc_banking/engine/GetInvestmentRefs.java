/*
 * Loads the InvestmentInfo record through the client DAO, parses its xml field into a list of
 * Content entries with OfflineUtils.parseObject, and returns that list as the response object.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;

/**
 * Обработчик запроса на получение справочников видов депозитов и счетов неснижаемых остатков.
 */
public class GetInvestmentRefs implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        try {
            InvestmentInfo investmentInfo = dao.load(InvestmentInfo.class);
            List<Content> content = OfflineUtils.parseObject(investmentInfo.xml, List.class);
            return new Response(request.uid, content, "object");
        } catch (Exception ex) {
            throw new SinkerException(4,
                    "Произошла ошибка во время загрузки справочников видов депозитов/неснижаемых остатков");
        }
    }

     @Override
    public boolean isReadOnly() {
        return true;
    }
}
