package com.melrinia.sinker.services.rest;

/**
 * Интерфейс сервиса
 * Предназначен для маркировки класса как веб-сервис. Методы класса, помеченные аннотациями @GET, @POST, @DELETE,
 * претендуют на обработку пришедшего http-запроса
 */
public interface IService {
}
