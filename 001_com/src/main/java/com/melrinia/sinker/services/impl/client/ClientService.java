package com.melrinia.sinker.services.impl.client;

import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.WelcomeInfoLoader;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.client.model.GetKeyResponse;
import com.melrinia.sinker.services.impl.client.model.WelcomeInfoResponse;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.List;

/**
 * Сервис предоставления информации о клиенте.
 */
@Path("/client")
public class ClientService implements IService {

    /**
     * Получение информации о ключах ЭП.
     *
     * @param clientDao {@link IJeevesDao}
     * @param logger    {@link ServiceLogger}
     * @return Список {@link GetKeyResponse} ключей ЭП.
     * @throws SinkerException если не удалось получить информацию о ключах ЭП.
     */
    @GET
    @Path("/keys")
    @ServiceMessage(message = "Получение информации о ключах ЭП",
            result = "[количество записей={0}]")
    public List<GetKeyResponse> getKeysInfo(@Context("client_dao") IJeevesDao clientDao, @Context ServiceLogger logger)
            throws SinkerException {
        // The helper is created per call, bound to the DAO injected for this request.
        List<GetKeyResponse> keyInfos = new ClientServiceHelper(clientDao).getKeysInfo();
        // The record count fills the {0} placeholder of the result message.
        logger.result(keyInfos.size());
        return keyInfos;
    }

    /**
     * Получение информации для окна приветствия.
     *
     * @param clientDao {@link IJeevesDao}
     * @param logger    {@link ServiceLogger}
     * @return Информация для окна приветствия {@link WelcomeInfoResponse}.
     * @throws SinkerException если не удалось получить информацию для окна приветствия.
     */
    @GET
    @Path("/welcomeInfo")
    @ServiceMessage(message = "Получение информации для окна приветствия")
    public WelcomeInfoResponse getWelcomeInfo(@Context("client_dao") IJeevesDao clientDao,
                                              @Context ServiceLogger logger) throws SinkerException {
        // A new loader is created on each call. Its exceptions propagate unchanged.
        return new WelcomeInfoLoader().getWelcomeInfo(clientDao, logger);
    }

}
