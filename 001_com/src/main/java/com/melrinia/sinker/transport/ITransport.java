package com.melrinia.sinker.transport;

/**
 * Интерфейс транспорта, используемого для взаимодействия с сервером
 */
public interface ITransport {

    /**
     * Выполняет запрос к серверу
     *
     * @param req запрос к серверу
     * @return ответ сервера
     */
    ServerResponse doRequest(ServerRequest req) throws Exception;
}
