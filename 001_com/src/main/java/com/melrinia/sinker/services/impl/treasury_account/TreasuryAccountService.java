/*
 * Exposes a GET endpoint at /treasuryAccounts/{bic} that passes the BIC from the path to the DAO,
 * logs the BIC before the call and the number of accounts after it, and returns the DAO's list
 * unchanged.
 */
package com.melrinia.sinker.services.impl.treasury_account;

import com.melrinia.sinker.core.TreasuryAccount;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.Pattern;

import java.util.List;

/**
 * Сервис единых казначейских счетов
 */
@Path("/treasuryAccounts")
public class TreasuryAccountService implements IService {


    /**
     * The {0} in params receives the BIC and the {0} in result receives the list size, so five
     * accounts log a count of 5; the bic parameter is annotated to require exactly nine digits.
     */
    @ServiceMessage(message = "Получение списка единых казначейских счетов",
            params = "[БИК владельца счетов = {0}]",
            result = "[Количество счетов={0}]")
    @Path("/{bic}")
    @GET
    public List<TreasuryAccount> getTreasuryAccounts(@Context(Context.IBANK_DAO) IJeevesDao dao,
                                                   @Context ServiceLogger logger,
                                                   @PathParam("bic")@Pattern(regexp = "\\d{9}", message = "БИК должен состоять из 9 цифр") String bic) throws Exception {
        logger.params(bic);
        final List<TreasuryAccount> res = dao.listTreasuryAccounts(bic);
        // Calling size() assumes the DAO returns a list rather than null.
        logger.result(res.size());
        return res;
    }
}
