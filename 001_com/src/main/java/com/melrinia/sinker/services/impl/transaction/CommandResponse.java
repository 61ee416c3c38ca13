/*
 * Collects the results of one executed command under string keys, tagged with the request id and
 * command kind copied from its CommandRequest. Commands fill it through setValue, and
 * CommandRequest.getValue reads it back through getValue when a later command refers to
 * "requestId.property".
 */
package com.melrinia.sinker.services.impl.transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс, содержащий информацию о результате выполнения команды.
 */
public class CommandResponse {

    private final String requestId;
    private final CommandName commandName;
    /**
     * A mutable HashMap that getResults hands out as is; a key that was never set reads as null.
     */
    private final Map<String, Object> results;

    public CommandResponse(final CommandRequest request) {
        this.requestId = request.getId();
        this.commandName = request.getCommandName();
        this.results = new HashMap<String, Object>();
    }

    public Object getValue(final String property) {
        return results.get(property);
    }

    public void setValue(final String property, final Object value) {
        results.put(property, value);
    }

    public String getRequestId() {
        return requestId;
    }

    public CommandName getCommandName() {
        return commandName;
    }

    public Map<String, Object> getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "CommandResponse{" +
                "requestId='" + requestId + '\'' +
                ", commandName=" + commandName +
                ", results=" + results +
                '}';
    }
}
