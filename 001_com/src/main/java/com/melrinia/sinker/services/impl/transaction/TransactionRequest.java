/*
 * Request body for TransactionService.execute: an ordered list of commands run one after another,
 * plus a client log message of unrestricted type.
 */
package com.melrinia.sinker.services.impl.transaction;

import java.util.List;

/**
 * Запрос выполнения транзакции, содержащей команды на создание или изменение документов.
 */
public class TransactionRequest {

    /**
     * Order matters: a command can refer only to results of commands that come earlier in this
     * list.
     */
    private List<CommandRequest> commandList;
    private Object clientLogMessage;

    public List<CommandRequest> getCommandList() {
        return commandList;
    }

    public void setCommandList(List<CommandRequest> commandList) {
        this.commandList = commandList;
    }

    public Object getClientLogMessage() {
        return clientLogMessage;
    }

    public void setClientLogMessage(Object clientLogMessage) {
        this.clientLogMessage = clientLogMessage;
    }
}
