/*
 * Deletes one document through DocumentHandler, taking its id from the required "id" parameter,
 * which must be a decimal string or parseLong throws NumberFormatException. The response echoes
 * the original string under "id", so later commands can reference it as "requestId.id".
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;

import java.util.List;

public class DeleteDocumentCommand implements ICommand {

    private final IJeevesDao clientDao;

    public DeleteDocumentCommand(final IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    @Override
    public CommandResponse execute(CommandRequest request, List<CommandResponse> responses) throws Exception {
        final String idValue = request.getRequiredValue("id", String.class, responses);
        final long id = Long.parseLong(idValue);
        DocumentHandler.deleteDocument(clientDao, id);
        final CommandResponse response = new CommandResponse(request);
        response.setValue("id", idValue);
        return response;
    }
}
