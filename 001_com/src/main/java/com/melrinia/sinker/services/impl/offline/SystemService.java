package com.melrinia.sinker.services.impl.offline;

import serial.CountersException;

import com.melrinia.pc_banking.engine.PropertiesLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.offline.model.CurrencyResponse;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.List;
import java.util.Map;

/**
 * REST endpoints for system data: client databases, password checks, properties, banks and
 * currencies.
 */
@Path("/system")
public class SystemService implements IService {

    //**************** Методы предоставления системной информации ********************//

    /**
     * Получение списка клиентских БД
     *
     * Каждый элемент списка содержит ключи "id", "name" и "hasPassword".
     *
     * @param logger  логгер сервиса
     * @return        список описаний клиентских БД
     */
    @GET
    @Path("/clients")
    @ServiceMessage(message = "Получение информации по клиентским БД", result = "[Всего записей={0}]")
    public List<Map<String, Object>> getClients(@Context ServiceLogger logger) throws Exception {
        // A new helper is created on every call, and the list is rebuilt from disk each time, so
        // newly added .odb files show up at once.
        List<Map<String, Object>> result = new ClientListHelper().getClients();
        logger.result(result.size());
        return result;
    }

    /**
     * Проверяет пароль на доступ к клиентской БД
     *
     * @param clientId  ИД клиента
     * @param password  пароль клиента
     * @return          True, если пароли совпали
     */
    @GET
    @Path("/checkClientPassword")
    @ServiceMessage(message = "Проверка пароля пользователя", result = "[Результат проверки={0}]")
    public boolean checkClientPassword(@Context ServiceLogger logger,
            @QueryParam("clientId") @NotNull(message = "Отсутствует обязательный параметр \"id клиента\"") String clientId,
            @QueryParam("password") @NotNull(message = "Отсутствует обязательный параметр \"Пароль клиента\"") String password)
            throws CountersException
    {
        // The service's @NotNull only covers null values, and an empty password is still checked
        // against the stored one by the helper.
        boolean result = new ClientListHelper().checkClientPassword(clientId, password);
        logger.result(result);
        return result;
    }

    /**
     * Возвращает системные свойства
     *
     * @return Map со списоком свойств
     */
    @GET
    @Path("/properties")
    @ServiceMessage(message = "Получение системных свойств", result = "[Всего записей={0}]")
    public Map<String, String> getProperties(@Context ServiceLogger logger) throws SinkerException {
        // The properties are loaded anew on every request.
        Map<String, String> result = new PropertiesLoader().getProperties();
        logger.result(result.size());
        return result;
    }

    /**
     * Получает данные из банковского справочника (класс iBankBIC)
     *
     * @param dao       ДАО общей БД
     * @return          List<iBankBIC> все записи
     */
    @GET
    @Path("/banks")
    @ServiceMessage(message = "Получение информации о банках", result = "[Всего записей={0}]")
    public List<iBankBIC> getBanks(@Context("ibank_dao") IJeevesDao dao,
                                   @Context ServiceLogger logger) throws SinkerException {
        try {
            // The list is read through the shared "ibank_dao" context DAO, not through a client
            // database.
            List<iBankBIC> banks = dao.list(iBankBIC.class);
            logger.result(banks.size());
            return banks;
        } catch (CountersException e) {
            // DAO failures are wrapped in error code 4 so the client gets a service error rather
            // than a raw storage exception.
            throw new SinkerException(4, "Ошибка при получении информации о банках", e);
        }
    }

    /**
     * Получает информацию о валюте
     *
     * @param code - код валюты
     * @return CurrencyResponse - параметры валюты или null, если валюта не найдена
     */
    @GET
    @Path("/currency/{code}")
    @ServiceMessage(message = "Получение информации о валюте",
            params = "[Код валюты={0}]", result = "[Код валюты={0}, ISO-код валюты={1}, название валюты={2}]")
    public CurrencyResponse getCurrency(@Context("ibank_dao") IJeevesDao dao,
                                        @Context ServiceLogger logger,
                                        @PathParam("code") String code) throws CountersException {
        // The code has no @NotNull, so a null code reaches the DAO lookup.
        logger.params(code);
        CurrencyInfo currencyInfo = dao.loadCurrencyInfoByCode(code);
        if (currencyInfo != null) {
            CurrencyResponse result = new CurrencyResponse(currencyInfo);
            logger.result(result.getCode(), result.getIsoCode(), result.getName());
            return result;
        } else {
            // A missing currency is logged as an error but still answered with a null body, not an
            // exception.
            logger.error("Валюта с кодом " + code + " не найдена");
        }
        return null;
    }

}
