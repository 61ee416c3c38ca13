/*
 * Exposes a POST endpoint that runs the commands of a TransactionRequest in list order, each
 * against DAOs taken from the "ibank_dao" and "client_dao" contexts. For every command it checks
 * the request id for uniqueness, picks an ICommand by name and passes it the responses collected
 * so far, so later commands can use earlier results. The growing response list is the only shared
 * state; it is logged and returned once every command has finished.
 */
package com.melrinia.sinker.services.impl.transaction;

import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.transaction.commands.DeleteDocumentCommand;
import com.melrinia.sinker.services.impl.transaction.commands.ICommand;
import com.melrinia.sinker.services.impl.transaction.commands.LinkDocumentsCommand;
import com.melrinia.sinker.services.impl.transaction.commands.SaveDocumentCommand;
import com.melrinia.sinker.services.impl.transaction.commands.SignDocumentCommand;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Сервисный класс для выполнения пакета команд
 */
@Path("/transaction")
public class TransactionService implements IService {

    /**
     * Выполнение списка команд в рамках одной транзакции.
     * @param ibankDao Объект для работы с БД из контекста ibank_dao
     * @param clientDao Объект для работы с БД из контекста client_dao
     * @param log Логгер сервиса
     * @param request Запрос на выполнение транзакции
     * @return Список результатов выполнения команд
     */
    @POST
    @Path("/execute")
    @ServiceMessage(message = "Выполнение команд в транзакции",
            params = "[команды={0}]", result = "[результат={0}]")
    public List<CommandResponse>
    execute(@Context("ibank_dao")    final IJeevesDao ibankDao,
            @Context("client_dao")   final IJeevesDao clientDao,
            @Context                 final ServiceLogger log,
            @NotNull(message = "Отсутствует запрос для выполнения") @Valid final TransactionRequest request) throws Exception {
        log.params(request.getCommandList());
        final Set<String> requestIds = new HashSet<String>();
        final List<CommandResponse> responseList = new ArrayList<CommandResponse>();
        // If a command throws, the loop stops and the exception propagates; this method does not
        // undo commands that already ran.
        for (CommandRequest commandRequest : request.getCommandList()) {
            final String requestId = commandRequest.getId();
            // Ids are optional: null ids are never compared, so several commands may omit them,
            // but such commands cannot be referenced later.
            if (requestId != null && requestIds.contains(requestId)) {
                throw new IllegalArgumentException("Идентификатор запроса на выполнение команды не уникален: " + requestId);
            }
            requestIds.add(requestId);
            final ICommand command = getCommand(ibankDao, clientDao, commandRequest.getCommandName());
            // At this point responseList holds only the responses of earlier commands, since the
            // new response is appended afterwards.
            final CommandResponse response = command.execute(commandRequest, responseList);
            responseList.add(response);
        }
        log.result(responseList);
        return responseList;
    }

    /**
     * A fresh command object is built for each request, and only SaveDocumentCommand receives the
     * ibank DAO.
     */
    private ICommand getCommand(final IJeevesDao ibankDao, final IJeevesDao clientDao, final CommandName commandName) {
        // A null command name makes this switch throw NullPointerException before any case is
        // tried.
        switch (commandName) {
            case SAVE_DOCUMENT:
                return new SaveDocumentCommand(ibankDao, clientDao);
            case SIGN_DOCUMENT:
                return new SignDocumentCommand(clientDao);
            case DELETE_DOCUMENT:
                return new DeleteDocumentCommand(clientDao);
            case LINK_DOCUMENTS:
                return new LinkDocumentsCommand(clientDao);
            default:
                throw new IllegalArgumentException("Некорректное название команды: " + commandName);
        }
    }
}
