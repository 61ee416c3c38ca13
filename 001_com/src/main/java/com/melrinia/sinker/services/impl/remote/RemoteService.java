package com.melrinia.sinker.services.impl.remote;

import serial.CountersException;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncGetImage;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.remote.confirm.ConfirmDocRequest;
import com.melrinia.sinker.services.impl.remote.confirm.ConfirmDocResponse;
import com.melrinia.sinker.services.impl.remote.confirm.ConfirmationInfoRequest;
import com.melrinia.sinker.services.impl.remote.confirm.OtpSmsRequest;
import com.melrinia.sinker.services.impl.remote.export.ExportKeyCertificateHelper;
import com.melrinia.sinker.services.impl.remote.export.ExportKeyCertificateRequest;
import com.melrinia.sinker.services.impl.remote.imp.ImportExtOpersHelper;
import com.melrinia.sinker.services.impl.remote.imp.ImportExtOpersRequest;
import com.melrinia.sinker.services.impl.remote.imp.ImportExtOpersResponseItem;
import com.melrinia.sinker.services.impl.remote.registry.ClientInfoRequest;
import com.melrinia.sinker.services.impl.remote.registry.RegistryResponse;
import com.melrinia.sinker.services.impl.remote.registry.RegistryServiceHelper;
import com.melrinia.sinker.services.impl.remote.registry.TestKeyRequest;
import com.melrinia.sinker.services.rest.BeanParam;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.util.StatisticUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Сервис "удалённой части" приложения.
 */
@Path("/remote")
public class RemoteService implements IService {

    /**
     * Регистрация нового клиента.
     *
     * @param logger     логгер сервиса
     * @param properties параметры запроса на регистрацию
     * @return подробная информация о зарегистрированном клиенте
     * @throws SinkerException    ошибка выполнения запроса
     * @throws CountersException  ошибка запроса информации по счетчикам
     */
    @POST
    @Path("/newClient")
    @ServiceMessage(
            message = "Регистрация нового клиента",
            result = "[systemId={0}, systemName={1}, keyId={2}]"
    )
    public RegistryResponse registerNewClient(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            Map<String, Object> properties
    ) throws SinkerException, CountersException {
        // Uses the same helper call as registerNewKey; the two endpoints differ only in path and
        // log message.
        RegistryResponse response = new RegistryServiceHelper().register(properties);
        logger.result(response.getSystemId(), response.getSystemName(), response.getKeyId());
        return response;
    }

    /**
     * Регистрация нового ключа.
     *
     * @param logger     логгер сервиса
     * @param properties параметры запроса на регистрацию
     * @return подробная информация о зарегистрированном клиенте
     * @throws SinkerException    ошибка выполнения запроса
     * @throws CountersException  ошибка запроса информации по счетчикам
     */
    @POST
    @Path("/newKey")
    @ServiceMessage(
            message = "Регистрация нового ключа",
            result = "[systemId={0}, systemName={1}, keyId={2}]"
    )
    public RegistryResponse registerNewKey(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            Map<String, Object> properties
    ) throws SinkerException, CountersException {
        RegistryResponse response = new RegistryServiceHelper().register(properties);
        logger.result(response.getSystemId(), response.getSystemName(), response.getKeyId());
        return response;
    }

    /**
     * Получение изображения с сервера.
     *
     * @param url url на изображение
     * @return строка с изображением
     * @throws SinkerException ошибка получения изображения
     */
    @GET
    @Path("/image")
    @ServiceMessage(
            message = "Получение изображения с сервера"
    )
    public String getServerImage(@QueryParam("url") String url) throws SinkerException {
        return new SyncGetImage().getServerImageUrl(url);
    }

    /**
     * Экспорт сертификата ключа.
     *
     * @param exportKeyCertificateRequest параметры запроса
     * @return результат экспорта
     */
    @POST
    @Path("/exportKeyCertificate")
    @ServiceMessage(
            message = "Экспорт сертификата ключа"
    )
    public ExportResponse exportKeyCertificate(
            @NotNull(message = "Отсутствуют параметры запроса") ExportKeyCertificateRequest exportKeyCertificateRequest
    ) throws SinkerException {
        return new ExportKeyCertificateHelper().exportKeyCertificate(exportKeyCertificateRequest);
    }

    /**
     * Получение информации об импорте выписок по внешним счетам.
     *
     * @param importExtOpersRequest параметры запроса
     * @param logger                логгер сервиса
     * @return информация об импорте
     */
    @POST
    @Path("/import/extOpers")
    @ServiceMessage(
            message = "Импорт выписок по внешним счетам",
            params = "[тип_документа={0}, формат_импорта={1}]",
            result = "[количество_обработанных_файлов_импорта={0}]"
    )
    public List<ImportExtOpersResponseItem> importExtOpers(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") ImportExtOpersRequest importExtOpersRequest
    ) throws SinkerException {
        logger.params(importExtOpersRequest.getDocType(), importExtOpersRequest.getImportFormat());
        List<ImportExtOpersResponseItem> responseList = new ImportExtOpersHelper(
                importExtOpersRequest
        ).importExtOpers();
        logger.result(responseList.size());
        return responseList;
    }

    /**
     * Метод для получения всех привязанных сотруднику средств подтверждения
     *
     * @return список привязанных сотруднику средств подтверждения
     * @throws SinkerException ошибка выполнения запроса
     */
    @GET
    @Path("/clientTokens")
    @ServiceMessage(
            message = "Получение всех привязанных сотруднику средств подтверждения"
    )
    public Map<String, Object> getClientTokens() throws SinkerException {
        // Can return null, see SyncGetClientTokensHelper, so the endpoint may answer with no body.
        return new SyncGetClientTokensHelper().getClientTokens();
    }

    /**
     * Проверка нового ключа электронной подписи.
     *
     * @param request    параметры для проверки
     * @param logger     логгер сервиса
     * @throws SinkerException ошибка выполнения запроса
     */
    @POST
    @Path("/testKey")
    @ServiceMessage(
            message = "Проверка нового ключа проверки ЭП",
            params = "[id_ключа={0}, сообщение={1}, подпись={2}]"
    )
    public void testKey(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid TestKeyRequest request
    ) throws SinkerException {
        logger.params(request.getKeyId(), request.getMessage(), request.getSignature());
        // The server's reply is discarded; the only result is whether delegate throws.
        new RemoteHelper()
                .delegate(new ServerRequest("TEST_KEY", new Properties(), request.toMap()));
    }

    /**
     * Получение информации о клиенте.
     *
     * @param request    Запрос для получения информации о клиенте
     * @param logger     логгер сервиса
     * @return ответ на запрос
     * @throws SinkerException ошибка выполнения запроса
     */
    @GET
    @Path("/clientName")
    @ServiceMessage(
            message = "Получение информации о клиенте",
            params = "[id_ключа={0}, сообщение={1}, подпись={2}]",
            result = "Наименование клиента: {0}"
    )
    public String getClientName(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam ClientInfoRequest request
    ) throws SinkerException {
        logger.params(request.getKeyId(), request.getMessage(), request.getSignature());
        ServerRequest serverRequest = new ServerRequest("GET_CLIENT_INFO", new Properties(), request.toMap());
        // The payload is cast without a check; a Throwable payload never gets here because
        // delegate has already thrown.
        Map<String, String> responseMap = (Map<String, String>) new RemoteHelper().delegate(serverRequest);
        // The same "name" lookup is logged and returned, and it is null if the key is missing.
        logger.result(responseMap.get("name"));
        return responseMap.get("name");
    }

    /**
     * Метод для получения идентификатора сессии.
     *
     * @param request    Запрос информации о сессии
     * @param logger     логгер сервиса
     * @return идентификатор сессии
     * @throws SinkerException ошибка выполнения запроса
     */
    @GET
    @Path("/sessionId")
    @ServiceMessage(
            message = "Получение идентификатора сессии",
            params = "[тип_подтверждения={0}, тип_документа={1}, групповая_подпись={2}]",
            result = "Идентификатор сессии: {0}"
    )
    public String getSessionId(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid @BeanParam ConfirmationInfoRequest request
    ) throws SinkerException {
        logger.params(request.getConfirmType(), request.getDocType(), request.getGroup());
        ServerRequest serverRequest = new ServerRequest("GET_CONFIRMATION_INFO", request.toProperties());
        Map<String, String> confirmSmsResponse =
                (Map<String, String>) new RemoteHelper().delegate(serverRequest);
        // The server can report a failure inside a normal map payload instead of a Throwable, so
        // the "exception" flag is checked by hand; Boolean.valueOf gives false when the key is
        // missing.
        if (Boolean.valueOf(confirmSmsResponse.get("exception"))) {
            throw new SinkerException(4, confirmSmsResponse.get("msg"));
        }
        logger.result(confirmSmsResponse.get("SESSION_ID"));
        // Returns null when the response has no SESSION_ID entry; nothing here rejects that case.
        return confirmSmsResponse.get("SESSION_ID");
    }

    /**
     * Метод для отправки одноразового пароля для подтверждения документов.
     *
     * @param request    Запрос от клиента к серверу
     * @param logger     логгер сервиса
     * @throws SinkerException    ошибка выполнения запроса
     */
    @POST
    @Path("/sendOtpSms")
    @ServiceMessage(
            message = "Отправка одноразового пароля для подтверждения документов по СМС",
            params = "[id_сессии={0}, id_документов={1}, тип_документов={2}]"
    )
    public void sendOtpSms(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid OtpSmsRequest request
    ) throws SinkerException, IOException {
        logger.params(request.getSessionId(), request.getIds(), request.getContentType());
        // The JSON round trip turns the request fields into Properties entries, which is the form
        // the SEND_OTP_SMS request takes.
        String str = OfflineUtils.formatToJson(request);
        Properties props = OfflineUtils.parseObject(str, Properties.class);
        new RemoteHelper().delegate(new ServerRequest("SEND_OTP_SMS", props));
    }

    /**
     * Подтверждение документа одноразовым паролем.
     *
     * @param request    Запрос от клиента к серверу
     * @param logger     логгер сервиса
     * @return Возвращает результат подтверждения документа
     * @throws SinkerException    ошибка выполнения запроса
     */
    @POST
    @Path("/confirmDoc")
    @ServiceMessage(
            message = "Подтверждение документа одноразовым паролем",
            params = "[тип_документа={0}, id_документов={1}, одноразовый_пароль={2}, " +
                    "способ_подтверждения={3}, id_сессии={4}, серийный_номер={5}]",
            result = "Результат выполнения: {0}; Код ответа: {1}; Сообщение: {2}"
    )
    public ConfirmDocResponse confirmDoc(
            @Context ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса") @Valid ConfirmDocRequest request
    ) throws SinkerException, IOException {
        // the one-time password itself is masked in the log
        logger.params(
                request.getContentType(), request.getIds(), "******", request.getOtpt(),
                request.getSessionId(), request.getSerialId()
        );
        Properties properties = new Properties();
        // Marks the content as gzip for the transport; the payload itself is built from the
        // request as a Content object below.
        properties.put("Format", "gzip");
        // The request goes through a JSON round trip to become a Content object, so only fields
        // that survive formatToJson reach the server.
        String str = OfflineUtils.formatToJson(request);
        Content content = OfflineUtils.parseObject(str, Content.class);
        ServerRequest serverRequest = new ServerRequest("CONFIRM_DOC", properties, content);
        // Confirmation statistics are recorded before the server call, so they are counted even
        // when delegate throws.
        StatisticUtils.addConfirmationInfo(request.getOtpt());
        // Assumes the server payload is a map; any other non-error payload fails here with a
        // ClassCastException.
        ConfirmDocResponse response = new ConfirmDocResponse((
                Map<String, String>) new RemoteHelper().delegate(serverRequest), request.getIds()
        );
        logger.result(response.getCode(), response.getOtpcode(), response.getMsg());
        return response;
    }
}
